package com.valvizo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvizo.TestDatabase;
import com.valvizo.TestWebServer;
import com.valvizo.archive.JobArchiveFilesystem;
import com.valvizo.archive.JobArchiveManager;
import com.valvizo.commands.Run;
import com.valvizo.connector.AgentToGTXInprocessClient;
import com.valvizo.databean.JobArchiveDataBean;
import com.valvizo.extended.ListStringData;
import com.valvizo.ipp.CUPSIPPManager;
import com.valvizo.ipp.IPPAttributeSet;
import com.valvizo.ipp.IPPValueSet;
import com.valvizo.ipp.type.IPPAttributeTagType;
import com.valvizo.ipp.type.IPPAttributeType;
import com.valvizo.printer.PrinterFactory;
import com.valvizo.printing.PrintJobManager;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.JobArchiveType;
import com.valvizo.value.JobArchive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent service as Run joins it: the web server of Run.createWebServer on the ports the agent
 * calls (XML-RPC on :7777, the agent service over HTTPS on :7770, trusting home/keystore.jks),
 * AgentService started with the in-process channel, the CUPS queue testq of setup/cups.sh as
 * spooler, and a print server row named as gtx.local.hostname with testq as queue 1 in gtx_test.
 */
public class AgentServiceTest {
    /**
     * CUPS keeps each job's file here as d, the job id in five digits, then -001.
     */
    private static final File SPOOL = new File("/var/spool/cups");
    private static Server web;
    private static int serverKey;

    @BeforeClass
    public static void startAgent() throws Exception {
        TestDatabase.use();
        serverKey = TestDatabase.localPrintServer();
        // Clears leftovers of an earlier run before the agent starts.
        deleteRows();
        web = TestWebServer.start(Run.WEB_PORT, -1, Run.AGENT_SERVICE_PORT);
        AgentService.start(new AgentToGTXInprocessClient());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        deleteRows();
        web.stop();
    }

    /** A held job stays stored; a stored job that CUPS no longer holds is dequeued as Bypass. */
    @Test
    public void cleanupDequeuesStoredJobsTheSpoolerNoLongerHolds() throws Exception {
        int held = lp();
        int cancelled = lp();
        // The cancelled job is no longer held by CUPS but stays stored in GTX.
        new CUPSIPPManager(null).cancelJob("testq", cancelled);
        int heldKey = storeJob(held, "held.txt");
        int cancelledKey = storeJob(cancelled, "cancelled.txt");
        try {
            runCleanupCycle();
            runCleanupCycle();
            assertEquals(DequeueActionType.Bypass.getKey(),
                    TestDatabase.count("SELECT DequeAction FROM DequeuedJob WHERE PrintJobKey = ?", cancelledKey));
            assertEquals(DequeueActionType.None.getKey(),
                    TestDatabase.count("SELECT DequeAction FROM PrintJob WHERE PrintJobKey = ?", heldKey));
        } finally {
            // Held jobs are cancelled even on failure, so none stays in testq.
            new CUPSIPPManager(null).cancelJob("testq", held);
        }
    }

    /** However many cycles run, CUPS holds one subscription for the agent's notifier. */
    @Test
    public void subscriptionCheckCreatesItsSubscriptionOnce() throws Exception {
        // Two cycles, so a second check that added another subscription would be counted.
        runCleanupCycle();
        runCleanupCycle();
        int found = 0;
        for (IPPAttributeSet subscription : new CUPSIPPManager(null).getServerSubscriptions()
                .getAttributeSets(IPPAttributeTagType.SubscriptionTag)) {
            IPPValueSet uri = subscription.getValueSet(IPPAttributeType.NOTIFY_RECIPIENT_URI);
            // The agent's subscription is recognized by its recipient URI prefix.
            if (uri != null && uri.getEntry().getString().startsWith("valvizo-notify")) {
                found++;
            }
        }
        assertEquals(1, found);
    }

    /**
     * A held job's spool file archived and recorded in GTX. When GTX asks for its requeue, the agent
     * prints the archived file to testq again and has GTX drop the entry; when GTX asks for the
     * purge of the job archived again, the agent deletes the job's archive files and the entry.
     */
    @Test
    public void archivedJobIsRequeuedAndPurgedAsGTXAsks() throws Exception {
        AgentService agent = AgentService.getInstance();
        int jobNo = lp();
        int key = storeJob(jobNo, "archived.txt");
        try {
            File archived = archive(key);
            byte[] content = Files.readAllBytes(archived.toPath());
            // The archive holds the exact bytes of the CUPS spool file.
            assertArrayEquals(Files.readAllBytes(spoolFile(jobNo).toPath()), content);

            assertTrue(PrintJobManager.getInstance().requeuePrintJob(key, false));
            // The requeue is done once GTX has dropped the archive entry.
            await(() -> new JobArchiveDataBean().getJobArchive(serverKey, 1, archived.getName()) == null);
            File requeued = null;
            // The reprint has a higher job id. The next 20 ids are searched for a spool file with
            // the same bytes.
            for (int next = jobNo + 1; next <= jobNo + 20 && requeued == null; next++) {
                File file = spoolFile(next);
                if (file.exists() && Arrays.equals(content, Files.readAllBytes(file.toPath()))) {
                    requeued = file;
                }
            }
            assertNotNull("no CUPS job printed the archived file after job " + jobNo, requeued);

            // Archived again, since the requeue dropped the first entry.
            File again = archive(key);
            ListStringData keys = new ListStringData();
            keys.add(key);
            PrintJobManager.getInstance().purgeArchivedJobs(agent.getPrintServer(), agent.getPrintQueue(1), keys);
            // The purge is done only when both the files and the entry are gone.
            await(() -> JobArchiveFilesystem.getArchivedFilesByJobKey(serverKey, 1, key).length == 0
                    && new JobArchiveDataBean().getJobArchive(serverKey, 1, again.getName()) == null);
        } finally {
            new CUPSIPPManager(null).cancelJob("testq", jobNo);
        }
    }

    /**
     * On a queue whose jobs expire after 40,000 minutes (about four weeks), a job held a moment ago
     * stays; a job past that time that CUPS no longer holds is dequeued once, as Bypass.
     */
    @Test
    public void longJobExpiryKeepsNewJobsAndBypassesGoneOnes() throws Exception {
        int held = lp();
        int gone = lp();
        new CUPSIPPManager(null).cancelJob("testq", gone);
        int heldKey = storeJob(held, "held-long.txt");
        int goneKey = storeJob(gone, "gone-long.txt");
        // 60 days is 86,400 minutes, past the 40,000-minute expiry. The held job was submitted
        // just now.
        TestDatabase.update("UPDATE PrintJob SET Submitted = NOW() - INTERVAL 60 DAY WHERE PrintJobKey = ?", goneKey);
        // Reset to 0 in finally, so other tests see the queue as before.
        TestDatabase.update("UPDATE PrintQueue SET JobExpiry = 40000 WHERE PrintServerKey = ? AND QueueNo = 1", serverKey);
        try {
            runCleanupCycle();
            runCleanupCycle();
            assertEquals(DequeueActionType.None.getKey(),
                    TestDatabase.count("SELECT DequeAction FROM PrintJob WHERE PrintJobKey = ?", heldKey));
            assertEquals(DequeueActionType.Bypass.getKey(),
                    TestDatabase.count("SELECT DequeAction FROM DequeuedJob WHERE PrintJobKey = ?", goneKey));
        } finally {
            TestDatabase.update("UPDATE PrintQueue SET JobExpiry = 0 WHERE PrintServerKey = ? AND QueueNo = 1", serverKey);
            new CUPSIPPManager(null).cancelJob("testq", held);
        }
    }

    /** Archives the stored job through JobArchiveManager; returns its new archive file, recorded in GTX. */
    private static File archive(int key) throws Exception {
        AgentService agent = AgentService.getInstance();
        // The files already there are removed from the list, so exactly one new file must remain.
        List<File> before = Arrays.asList(JobArchiveFilesystem.getArchivedFilesByJobKey(serverKey, 1, key));
        new JobArchiveManager().archiveJob(agent.getPrintQueue(1), agent.agentToGTXChannel.getCurrentPrintJobByKey(key),
                PrinterFactory.getPrinter(agent.getPrintSpooler()), agent.agentToGTXChannel);
        List<File> files = new ArrayList<>(Arrays.asList(JobArchiveFilesystem.getArchivedFilesByJobKey(serverKey, 1, key)));
        files.removeAll(before);
        assertEquals(1, files.size());
        JobArchive entry = new JobArchiveDataBean().getJobArchive(serverKey, 1, files.get(0).getName());
        assertEquals(JobArchiveType.New, entry.getArchiveType());
        return files.get(0);
    }

    /** Waits for a whole cycle of the agent's CleanupThread, woken at once, to end after this call. */
    private static void runCleanupCycle() throws Exception {
        Path temp = new File(SystemProperties.getHomeDirectory(), "temp").toPath();
        Files.createDirectories(temp);
        // the cycle's last step deletes temp files older than a day
        Path marker = Files.createTempFile(temp, "cycle", ".tmp");
        // A time of 0 is far older than a day, so the cycle's last step deletes the marker. Its
        // absence shows a cycle ran through to the end after this call.
        Files.setLastModifiedTime(marker, FileTime.fromMillis(0));
        // The agent's CleanupThread is found among the live threads. get() throws when none runs.
        CleanupThread cleanup = (CleanupThread) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof CleanupThread).findFirst().get();
        await(() -> {
            // The thread is woken on every poll, so a wake that arrives mid-cycle is followed by
            // another.
            cleanup.wakeMeUp();
            return !Files.exists(marker);
        });
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // 60 tries of 500 ms, which is the 30 s of the message.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("not done in 30 s", i < 60);
            Thread.sleep(500);
        }
    }

    /** Prints a file of its own to testq with lp, held, as a user does; returns the CUPS job id. */
    private static int lp() throws Exception {
        File file = File.createTempFile("agent-test", ".txt");
        Files.write(file.toPath(), ("agent test " + System.nanoTime() + "\n").getBytes(StandardCharsets.UTF_8));
        // -H indefinite holds the job, so it stays in testq until cancelled.
        Process process = new ProcessBuilder("lp", "-d", "testq", "-H", "indefinite", file.getPath())
                .redirectErrorStream(true).start();
        // lp's output, also the message on a nonzero exit, names the job as testq- and its id.
        // (?s) lets the pattern span lines.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        file.delete();
        // "request id is testq-42 (1 file(s))"
        return Integer.parseInt(output.replaceAll("(?s).*testq-(\\d+).*", "$1"));
    }

    private static File spoolFile(int jobNo) {
        // Job 42 gives d00042-001.
        return new File(SPOOL, String.format("d%05d-001", jobNo));
    }

    /**
     * Stores the job as GTX does when its agent reports it. A cleanup cycle that saw the job in CUPS
     * before marked it for processing; the job is reported now, so the mark is cleared.
     */
    private static int storeJob(int jobNo, String title) throws SQLException {
        int key = TestDatabase.update("INSERT INTO PrintJob (PrintServerKey, QueueNo, OriginalQueueNo, JobNo, UserName,"
                + " DocumentTitle, Submitted, DequeAction, ClaimedByUser, Pages, Copies, TotalCost, AmountPaid)"
                + " VALUES (?, 1, 1, ?, 'agent-test', ?, NOW(), 0, 0, 1, 1, 0, 0)", serverKey, jobNo, title);
        // Clears the mark that an earlier cycle may have set for this job number.
        AgentService.getInstance().setJobState(1, jobNo, null);
        return key;
    }

    private static void deleteRows() throws SQLException {
        // Only rows of the local print server are deleted.
        for (String table : new String[] {"PrintJob", "DequeuedJob", "JobArchive"}) {
            TestDatabase.update("DELETE FROM " + table + " WHERE PrintServerKey = ?", serverKey);
        }
    }
}
