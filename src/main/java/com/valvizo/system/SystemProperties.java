package com.valvizo.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's settings, read once from gtx.properties in the application home folder
 * (system property "application.home", set by Bootstrap; the working folder when unset),
 * plus runtime state that the server keeps while it runs.
 */
public final class SystemProperties {
    private static final Logger log = LoggerFactory.getLogger(SystemProperties.class);

    private static final String SETTINGS_FILE = "gtx.properties";
    private static final String DATABASE_URL = "gtx.database.url";
    private static final String DATABASE_USER = "gtx.database.user";
    private static final String DATABASE_PASSWORD = "gtx.database.password";

    /**
     * Declared below the logger, because static fields start in written order; moved above it, the
     * constructor would find the logger still null.
     */
    private static final SystemProperties instance = new SystemProperties();

    /**
     * The home folder is read once here; a later change to "application.home" does not move the
     * file.
     */
    private final File settingsFile = new File(getHomeDirectory(), SETTINGS_FILE);
    /**
     * The file is loaded only once, so an edited setting takes effect only after a restart.
     */
    private final Properties settings = new Properties();

    private SystemProperties() {
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        } catch (IOException ex) {
            // A missing or unreadable file is only logged; each read then throws as for a missing
            // setting, unless a system property overrides it.
            log.error("Cannot read settings file {}: {}", settingsFile.getAbsolutePath(), ex.toString());
        }
    }

    public static SystemProperties getInstance() {
        return instance;
    }

    /**
     * @return the application home folder.
     */
    public static File getHomeDirectory() {
        // "." is the working folder. The property is read on every call.
        return new File(System.getProperty("application.home", "."));
    }

    private String get(String key) {
        String value = settings.getProperty(key);
        if (value == null) {
            // There are no defaults: a missing setting throws on each read, not at startup.
            throw new IllegalStateException("Setting " + key + " is missing in " + settingsFile.getAbsolutePath());
        }
        // Surrounding spaces are dropped.
        return value.trim();
    }

    private int getInt(String key) {
        // A value that is not a whole number throws NumberFormatException.
        return Integer.parseInt(get(key));
    }

    private boolean getBoolean(String key) {
        // Only "true", in any case, gives true; "yes" or "1" give false.
        return Boolean.parseBoolean(get(key));
    }

    /** A Java system property of the same key wins over the file, so tests can use another database. */
    private String getOverridable(String key) {
        // Read on every call and not trimmed, unlike a value from the file.
        String value = System.getProperty(key);
        return value != null ? value : get(key);
    }

    public String getDatabaseUrl() {
        return getOverridable(DATABASE_URL);
    }

    public String getDatabaseUser() {
        return getOverridable(DATABASE_USER);
    }

    public String getDatabasePassword() {
        return getOverridable(DATABASE_PASSWORD);
    }

    /** Host name of the GTX server that agents and cloud services talk to. */
    public String getGTXHostname() {
        return get("gtx.hostname");
    }

    /** Name of this machine, compared with the agent's print server name. */
    public String getLocalHostname() {
        return get("gtx.local.hostname");
    }

    /** Password of keystore.jks in the home folder, which holds the HTTPS certificate. */
    public String getKeystorePassword() {
        return get("gtx.keystore.password");
    }

    /** HTTPS port of the web side; requests on it came through TLS. */
    public int getGTXClientTLSPort() {
        return getInt("gtx.client.tls.port");
    }

    /** "master" or "slave"; a slave runs only the local nightly tasks. */
    public String getGTXClusterRole() {
        return get("gtx.cluster.role");
    }

    /** Folder of the log files, relative to the application home unless absolute. */
    public File getLogsDirectory() {
        File dir = new File(get("gtx.logs.directory"));
        // Example: "logs" becomes the folder logs under the application home; "/var/log/gtx" stays
        // as it is.
        return dir.isAbsolute() ? dir : new File(getHomeDirectory(), dir.getPath());
    }

    /** Seconds the agent's cleanup thread sleeps between cycles. */
    public int getCleanupThreadSleepTimer() {
        return getInt("agent.cleanup.sleep.seconds");
    }

    public boolean isDisableCleanupConsistencyCheck() {
        return getBoolean("agent.cleanup.consistency.check.disabled");
    }

    /** Base URL of the LibData server; empty switches LibData off. */
    public String getLibdataUrl() {
        return get("libdata.url");
    }

    /** Key of the RC4 cipher for stored print job passwords. */
    public String getSm7EncryptionKey() {
        return get("gtx.sm7.encryption.key");
    }

    /** Secret that follows the location ID in the RC4 key of the web client's UserKey; the web client uses the same. */
    public String getWebClientUserKeySecret() {
        return get("webclient.userkey.secret");
    }

    public boolean isCloudPrinting() {
        return getBoolean("cloud.printing.enabled");
    }

    public boolean isCloudLogging() {
        return getBoolean("cloud.logging.enabled");
    }

    /** Seconds between two fetches of the cloud print job list. */
    public int getCloudPrintJobFetchInterval() {
        return getInt("cloud.printjob.fetch.interval.seconds");
    }

    public int getCloudPrintJobMaxThreads() {
        return getInt("cloud.printjob.max.threads");
    }

    public boolean isNetZCorePayEnabled() {
        return getBoolean("netzcorepay.enabled");
    }

    /** User name under which the NetZcorePay cloud submits its jobs. */
    public String getNetzcorepayCloudLogin() {
        return get("netzcorepay.cloud.login");
    }

    /** Host name of the NetZcorePay cloud server. */
    public String getNetzcorepayCloudServerName() {
        return get("netzcorepay.cloud.server.name");
    }

    /** 1: card number as sent, 2: always the smart card id, 3: smart card id when no card number. */
    public int getComprizeCardNumberReadOption() {
        // Only 1 to 3 are described; no range check is made here.
        return getInt("webclient.comprize.card.number.read.option");
    }

    /** Card number prefix of supervisor cards whose jobs are not taken; empty for none. */
    public String getSamTenOmitCardPrefix() {
        return get("webclient.samten.omit.card.prefix");
    }

    public boolean isWebClientInSilentMode() {
        return getBoolean("webclient.silent.mode");
    }

    public boolean isDiscountActive() {
        return getBoolean("pricing.discount.active");
    }

    public boolean isExtremeLoggingEnabled() {
        return getBoolean("logging.extreme.enabled");
    }

    public boolean isPageLevelColorDetectionActive() {
        return getBoolean("printing.page.level.color.detection");
    }

    public boolean isSupportPostScript() {
        return getBoolean("printing.support.postscript");
    }

    /** Whether the nightly process anonymizes file names and transaction notes. */
    public boolean isSanitizeFilename() {
        return getBoolean("nightly.sanitize.filename");
    }

    /** Whether the program exits with code 3 after the nightly process, to be restarted. */
    public boolean isNightlyReset() {
        return getBoolean("nightly.reset");
    }

    /** Told while the server is busy with a long job such as archiving; nothing reads it, so it is not kept. */
    public void setServerBusy(boolean serverBusy) {
    }
}
