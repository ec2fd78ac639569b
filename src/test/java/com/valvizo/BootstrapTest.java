package com.valvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvizo.commands.Run;
import com.valvizo.system.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Bootstrap run as its own process, as the start command runs it. */
public class BootstrapTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** The boot class the tests launch instead of Run: it leaves a mark in the home folder. */
    public static class Marker {
        public static void main(String[] args) throws Exception {
            // application.home is the -D value runBootstrap passes, the temporary folder.
            new File(System.getProperty("application.home"), "launched").createNewFile();
        }
    }

    /** The main class of a jar update package: it adds a line to a file in the home folder. */
    public static class Updater {
        public static void main(String[] args) throws Exception {
            // CREATE and APPEND add one line per run, so the line count shows how often the
            // package ran.
            Files.write(new File(System.getProperty("application.home"), "updated.txt").toPath(),
                    "ran\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private int runBootstrap() throws Exception {
        // The same JVM and class path as the tests, so Marker and Updater are found. The boot
        // class stands in for Run.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dapplication.home=" + home.getRoot(), "-Dbootstrap.bootclass=" + Marker.class.getName(),
                "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(home.getRoot(), "out.log")).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    public void appliesUpdatePackageThenAsksForRestart() throws Exception {
        File updates = home.newFolder("Updates");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "update1.zip")))) {
            zip.putNextEntry(new ZipEntry("bin/settings.txt"));
            zip.write("updated".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Applying a package ends the run with 3, the request for a restart.
        assertEquals(3, runBootstrap());
        // Entries are unpacked relative to the home folder.
        assertEquals("updated", new String(Files.readAllBytes(new File(home.getRoot(), "bin/settings.txt").toPath()),
                StandardCharsets.UTF_8));
        assertFalse(new File(updates, "update1.zip").exists());

        // the next start finds no update and launches the boot class
        assertEquals(0, runBootstrap());
        assertTrue(new File(home.getRoot(), "launched").exists());
    }

    /**
     * The start command: Bootstrap launches Run in its own process on the test database, and the
     * program answers on its web, HTTPS and agent service ports until it is stopped.
     */
    @Test
    public void startsTheProgramThatAnswersOnItsPorts() throws Exception {
        TestDatabase.use();
        // The program's real home and database, not the temporary folder, so it finds its settings
        // and keystore.
        Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dapplication.home=" + System.getProperty("application.home"),
                "-Dgtx.database.url=" + System.getProperty("gtx.database.url"),
                "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(home.getRoot(), "out.log")).start();
        try {
            SystemProperties settings = SystemProperties.getInstance();
            // The HTTPS ports present the certificate from this keystore.
            TestWebServer.trust(new File(SystemProperties.getHomeDirectory(), "keystore.jks"),
                    settings.getKeystorePassword());
            // The first wait covers the program's start; the later ports are given only 10
            // seconds.
            assertEquals(200, status("http://localhost:" + Run.WEB_PORT + "/netzcore/dispatch", 60));
            assertEquals(200, status("https://localhost:" + settings.getGTXClientTLSPort() + "/netzcore/dispatch", 10));
            assertEquals(200, status("https://localhost:" + Run.AGENT_SERVICE_PORT + "/gtx/agent/service/gtxactive", 10));
        } finally {
            // In finally, so the program never outlives a failed assertion. It must end within 30
            // seconds.
            program.destroy();
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        }
    }

    /** The status of a GET of the address, once it answers within the seconds given. */
    private static int status(String address, int seconds) throws Exception {
        // Retries every 250 ms until the deadline, then throws the last connection error. An HTTP
        // error status is returned, not retried. 1000L keeps the multiplication in long.
        for (long end = System.currentTimeMillis() + seconds * 1000L;; Thread.sleep(250)) {
            try {
                return ((HttpURLConnection) new URL(address).openConnection()).getResponseCode();
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end) {
                    throw notYet;
                }
            }
        }
    }

    /** A package that is no zip is marked bad; one with an entry outside the home fails; the boot class still runs. */
    @Test
    public void marksBadAndFailedPackagesAndLaunchesBootClass() throws Exception {
        File updates = home.newFolder("Updates");
        Files.write(new File(updates, "broken.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "evil.zip")))) {
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Neither bad package stops the launch.
        assertEquals(0, runBootstrap());
        // A package that is not a zip is renamed with the [Bad] prefix. One that fails while
        // applied gets [Failed].
        assertTrue(new File(updates, "[Bad]broken.zip").exists());
        assertFalse(new File(home.getRoot().getParentFile(), "escaped.txt").exists());
        assertTrue(new File(updates, "[Failed]evil.zip").exists());
        assertTrue(new File(home.getRoot(), "launched").exists());
    }

    /** A jar update package runs once: the start after it no longer finds it. */
    @Test
    public void runsJarUpdatePackageOnce() throws Exception {
        File updates = home.newFolder("Updates");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Updater.class.getName());
        new JarOutputStream(new FileOutputStream(new File(updates, "update2.jar")), manifest).close();
        assertEquals(0, runBootstrap());
        // The second start must find no jar, or updated.txt would get a second line.
        assertEquals(0, runBootstrap());
        assertEquals(1, Files.readAllLines(new File(home.getRoot(), "updated.txt").toPath()).size());
        assertFalse(new File(updates, "update2.jar").exists());
    }
}
