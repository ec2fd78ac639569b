/*
 * Runs cloud print jobs end to end against a real CUPS queue, the gtx_test database and a Python
 * cloud print service that the class launches on a free port. Setup stores one print server whose
 * queue 1, testq, is priced by a one-entry price sheet. Names the tests create carry the run's
 * tag, so teardown can delete those rows by suffix or by server key. Some tests start a
 * CloudConnectorThread and poll the database and the service's admin endpoints until the job is
 * claimed or skipped. Others run HandleCloudPDFFileThread, CloudJobDAThread or ClientHelper
 * directly, with a channel that records claims instead of making them.
 */
package com.valvizo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvizo.TestDatabase;
import com.valvizo.TestWebServer;
import com.valvizo.cache.CacheManager;
import com.valvizo.connector.AgentToGTXInprocessClient;
import com.valvizo.connector.client.ClientHelper;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.databean.MobileServiceDataBean;
import com.valvizo.ipp.TestCups;
import com.valvizo.security.crypto.RC4;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.MobileServiceType;
import com.valvizo.types.PrintQueueState;
import com.valvizo.types.QueueType;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.branevia.cloudprinting.NetPrintRequest;
import com.zalberia.netzcoreprint.PrintFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cloud print jobs end to end: the cloud print service stand-in (stubs/cloudprint, started on a free
 * port with its folder in a temp folder) lists a job to a mobile service account stored in gtx_test;
 * CloudConnectorThread fetches it, HandleCloudPDFFileThread downloads it and prints it to the CUPS
 * queue testq, and the printed job is claimed for the cloud user in the database. The test plays the
 * spooler's monitor, which is outside the project: it reads the new CUPS job and adds it as a print job.
 */
public class CloudPrintTest {
    /**
     * The last eight digits of the nano clock make device, user and account names distinct between
     * runs; teardown matches rows ending in "-" + tag.
     */
    private static final String tag = Long.toString(System.nanoTime() % 100000000L);
    /**
     * The connector threads report through this channel; setup also reads the stored server and
     * queue back through it.
     */
    private static final AgentToGTXInprocessClient channel = new AgentToGTXInprocessClient();

    /**
     * The Python process and its temp folder; teardown stops and deletes them only if the process
     * was started.
     */
    private static Process stub;
    private static Path dir;
    /**
     * Taken from a socket bound to port 0 and closed again before the service is launched on it.
     */
    private static int port;
    private static PrintServer printServer;
    private static PrintQueue testq;
    /**
     * Key of the price sheet made in setup; its one entry of 0.10 per page, not colour and not
     * duplex, gives the expected TotalCost values.
     */
    private static int priceSheetKey;

    @BeforeClass
    public static void startStubAndStoreRows() throws Exception {
        TestDatabase.use();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dir = Files.createTempDirectory("cloudprint-stub");
        // Output and errors both go to stub.log in the temp folder, which the wait below reads.
        stub = new ProcessBuilder("python3", "stubs/cloudprint/cloudprint_stub.py", Integer.toString(port), "--dir",
                dir.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("stub.log").toFile()).start();
        // the stand-in serves once its certificate and the trust store for it are written
        waitFor("the stand-in", 30, () -> new String(Files.readAllBytes(dir.resolve("stub.log")),
                StandardCharsets.UTF_8).contains("cloud print stand-in on"));
        // The trust store the service wrote is handed to TestWebServer.trust before any HTTPS call
        // to the service is made.
        TestWebServer.trust(dir.resolve("truststore.p12").toFile(), "changeit");

        CacheManager.getInstance().initialize();
        // The empty insert relies on column defaults; its return value is used as the new sheet's
        // key.
        priceSheetKey = TestDatabase.update("INSERT INTO PriceSheet () VALUES ()");
        TestDatabase.update("INSERT INTO PriceSheetEntry (PriceSheetKey, Color, Duplex, PagePrice)"
                + " VALUES (?, 'N', 'N', 0.10)", priceSheetKey);
        // The server name carries the tag, so each run gets its own server row, which is read back
        // by that name just below.
        int serverKey = TestDatabase.update("INSERT INTO PrintServer (PrintServerName) VALUES (?)", "cloud-" + tag);
        // Queue 1 is named testq, the CUPS queue the threads print to; it is active and linked to
        // the price sheet.
        TestDatabase.update("INSERT INTO PrintQueue (PrintServerKey, QueueNo, QueueName, QueueType, QueueState,"
                + " PriceSheetID) VALUES (?, 1, 'testq', ?, ?, ?)", serverKey, QueueType.RealPrinter.getKey(),
                PrintQueueState.ACTIVE.getKey(), priceSheetKey);
        // Read back through the channel, so the tests pass the threads the objects the agent code
        // builds from the stored rows.
        printServer = channel.getPrintServerByName("cloud-" + tag);
        testq = channel.getPrintQueue(serverKey, 1);
    }

    @AfterClass
    public static void stopStubAndRemoveRows() throws Exception {
        // The guard lets a setup that failed before launching the process still reach the row
        // deletes.
        if (stub != null) {
            stub.destroy();
            stub.waitFor();
            FileUtils.deleteQuietly(dir.toFile());
        }
        // -1 when setup failed before the server was read, so the key deletes below remove
        // nothing.
        int serverKey = printServer == null ? -1 : printServer.getKey();
        // Jobs and queues are deleted before the server row they refer to.
        for (String table : new String[] {"PrintJob", "PrintQueue", "PrintServer"}) {
            TestDatabase.update("DELETE FROM " + table + " WHERE PrintServerKey = ?", serverKey);
        }
        // The user and account deletes match the -tag suffix that the test user names end in.
        TestDatabase.update("DELETE FROM MobileUserLink WHERE MobileUsername LIKE ?", "%-" + tag);
        // Mobile service accounts were stored with the server key as their queue server number.
        TestDatabase.update("DELETE FROM MobileServiceAccount WHERE MobileQueueServerNo = ?", serverKey);
        // User rows go first because they are selected through the Account rows deleted next.
        TestDatabase.update("DELETE FROM ValviZoUser WHERE AccountKey IN"
                + " (SELECT AccountKey FROM Account WHERE AccountID LIKE ?)", "%-" + tag);
        TestDatabase.update("DELETE FROM Account WHERE AccountID LIKE ?", "%-" + tag);
        // The entries are deleted before the sheet they belong to.
        TestDatabase.update("DELETE FROM PriceSheetEntry WHERE PriceSheetKey = ?", priceSheetKey);
        TestDatabase.update("DELETE FROM PriceSheet WHERE PriceSheetKey = ?", priceSheetKey);
    }

    @Test
    public void cloudJobIsFetchedDownloadedPrintedAndClaimed() throws Exception {
        // 5000 is the RefNo the claim must record, and the CUPS job title becomes user + "_" +
        // 5000.
        int jobID = 5000;
        String user = "alice-" + tag;
        MobileServiceAccount account = accountWithJob("ok", jobID, user);
        // A one-page blank PDF built with PDFBox is uploaded as the job's file, so the download
        // finds it.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        admin("PUT", "/admin/jobs/" + jobID + "/file", pdf.toByteArray());
        // Highest CUPS job id before the connector starts, so the wait below only considers newer
        // jobs.
        int lastCupsJob = TestCups.lastJobId();

        // The test never calls start; the connector is expected to run once built, and abort in
        // finally stops it even if an assertion fails.
        CloudConnectorThread connector = new CloudConnectorThread(printServer, channel,
                Collections.singletonList(testq), account, new ConcurrentHashMap<>());
        try {
            // the spooler's monitor: the cloud job printed to testq becomes a print job of the queue
            int cupsJob = TestCups.waitForJob(lastCupsJob, user + "_" + jobID, 90);
            // The last argument 1 gives the row one page, which the 0.10 page price turns into the
            // expected cost.
            TestCups.addSpooledJob(printServer.getKey(), cupsJob, user + "_" + jobID, 1);

            String job = "SELECT UserName, RefNo, ClaimedByUser, DocumentTitle, MachineName, TotalCost FROM PrintJob"
                    + " WHERE PrintServerKey = ? AND JobNo = ?";
            // Polls the third column, ClaimedByUser, until the connector's claim has been written.
            waitFor("the claimed print job", 60, () -> Integer.toString(ClaimedByUserType.ClaimedByneZcorePrint.getKey())
                    .equals(TestDatabase.row(job, printServer.getKey(), cupsJob)[2]));
            // Expected: the cloud user, the cloud job id as RefNo, the cloud claim type, the file
            // name without .pdf as title, and one page at 0.10.
            assertEquals(List.of(user, "5000", String.valueOf(ClaimedByUserType.ClaimedByneZcorePrint.getKey()),
                    "report", "ValviZo Cloud", "0.10"),
                    List.of(TestDatabase.row(job, printServer.getKey(), cupsJob)));
            // The id of the last handled job is stored on the account row and may be written after
            // the claim, so it is polled too.
            waitFor("the last job key", 10, () -> Integer.valueOf(jobID).equals(storedLastJobKey(account)));
            // The service counts downloads; a second fetch of the same listed job would make this
            // 2.
            assertEquals(1, stubJob(jobID).getInt("downloads"));
            // The local copy CloudJobs/5000_.pdf must be gone once the job is printed.
            assertFalse(new File(SystemProperties.getHomeDirectory(), "CloudJobs/" + jobID + "_.pdf").exists());
        } finally {
            connector.abort();
        }
    }

    @Test
    public void jobWhoseFileIsMissingIsSkippedWithItsKey() throws Exception {
        int jobID = 6000;
        // Job 6000 is listed, but no file is uploaded for it, so the service answers its file path
        // with 404.
        MobileServiceAccount account = accountWithJob("missing", jobID, "bob-" + tag);
        CloudConnectorThread connector = new CloudConnectorThread(printServer, channel,
                Collections.singletonList(testq), account, new ConcurrentHashMap<>());
        try {
            // HandleCloudPDFFileThread: the file is not ready (HEAD not 200), so the key moves past the
            // job and the job is dropped without a download or a claim
            waitFor("the last job key", 60, () -> Integer.valueOf(jobID).equals(storedLastJobKey(account)));
            assertEquals(0, stubJob(jobID).getInt("downloads"));
            boolean headOnly = false;
            // Scans the service's request log for paths containing PTJ6000_; each match must be a
            // HEAD answered 404, and at least one must exist.
            for (Object o : JSONArray.fromObject(admin("GET", "/admin/requests", null))) {
                JSONObject request = (JSONObject) o;
                if (request.getString("path").contains("PTJ" + jobID + "_")) {
                    assertEquals("HEAD", request.getString("method"));
                    assertEquals(404, request.getInt("status"));
                    headOnly = true;
                }
            }
            assertTrue(headOnly);
            // No job row has RefNo 6000, so no claim was made; the assertion expects a null first
            // column when no row matches.
            assertNull(TestDatabase.row("SELECT PrintJobKey FROM PrintJob WHERE PrintServerKey = ? AND RefNo = ?",
                    printServer.getKey(), Integer.toString(jobID))[0]);
        } finally {
            connector.abort();
        }
    }

    @Test
    public void netPrintRequestClaimsTheSpooledJobForAStoredUser() throws Exception {
        String user = "carol-" + tag;
        // Stored in the encoded form made with the configured key; the request below carries the
        // plain passcode 2468.
        String passwd = RC4.encode("2468", SystemProperties.getInstance().getSm7EncryptionKey());
        int accountKey = TestDatabase.update("INSERT INTO Account (AccountID) VALUES (?)", user);
        TestDatabase.update("INSERT INTO ValviZoUser (AccountKey, Password) VALUES (?, ?)", accountKey, passwd);
        // Adds CUPS job 901, titled user_77, with two pages, as a spooled job for the claim to
        // find.
        TestCups.addSpooledJob(printServer.getKey(), 901, user + "_77", 2);
        NetPrintRequest request = new NetPrintRequest();
        request.setPrintName(user);
        request.setFileName("notes.pdf");
        request.setPassCode("2468");
        // Claims the spooled job on queue 1 of the server whose title ends in _77.
        PrintJob claimed = PrintFile.getInstance().getPrintedJob(request, printServer.getKey(), 1, 77);

        assertEquals(user, claimed.getValviZoUsername());
        // Expected: both user columns set to the account id, RefNo 77 from the title, a system
        // claim, the stored password copied, the request's file name as title, and two pages at
        // 0.10 giving 0.20.
        assertEquals(List.of(user, user, "77", String.valueOf(ClaimedByUserType.ClaimedBySystem.getKey()), passwd,
                "notes.pdf", "0.20"), List.of(TestDatabase.row("SELECT UserName, ValviZoUsername, RefNo, ClaimedByUser,"
                + " Passwd, DocumentTitle, TotalCost FROM PrintJob WHERE PrintServerKey = ? AND JobNo = 901",
                printServer.getKey())));
    }

    /** A mobile service account of the print server pointing at the stand-in, and a pending job for it. */
    private static MobileServiceAccount accountWithJob(String name, int jobID, String user) throws Exception {
        // The device, its credentials and its site are posted to the service, and the same values
        // go on the account below.
        String device = "dev-" + name + "-" + tag;
        JSONObject fields = new JSONObject();
        fields.put("DeviceId", device);
        fields.put("VendorId", "vendor");
        fields.put("Credential", "cloud-user");
        fields.put("Password", "cloud-pass");
        fields.put("SiteId", "site-" + name);
        admin("POST", "/admin/devices", fields.toString().getBytes(StandardCharsets.UTF_8));
        // The pending job is listed for that device with one copy and one page.
        JSONObject job = new JSONObject();
        job.put("JobID", jobID);
        job.put("FileName", "report.pdf");
        job.put("UserName", user);
        job.put("DeviceId", device);
        job.put("Copies", "1");
        job.put("PageCount", 1);
        admin("POST", "/admin/jobs", job.toString().getBytes(StandardCharsets.UTF_8));

        MobileServiceAccount account = new MobileServiceAccount();
        account.setAccountID("msa-" + name + "-" + tag);
        account.setMobileServiceType(MobileServiceType.netZcoreCloudService);
        account.setClientID("vendor");
        account.setServiceUsername("cloud-user");
        account.setServicePassword("cloud-pass");
        account.setDeviceID(device);
        account.setSiteID("site-" + name);
        // Points the account at the local service's port.
        account.setBaseURL("localhost:" + port);
        // Starts at 0; the tests then poll this key until it equals the job id.
        account.setLastJobKey(0);
        account.setMobileServiceQueueNo(1);
        account.setMobileQueueServerNo(printServer.getKey());
        account.setProd(true);
        // The stored account is returned, and its key is what storedLastJobKey reads back.
        return new MobileServiceDataBean().persist(account);
    }

    private static Integer storedLastJobKey(MobileServiceAccount account) throws Exception {
        // Reads the key from the stored row, so updates made by the threads are seen.
        return new MobileServiceDataBean().getMobileServiceAccount(account.getKey()).getLastJobKey();
    }

    private static JSONObject stubJob(int jobID) throws Exception {
        // Finds the job by JobID in the service's job list; if it is absent, an AssertionError
        // fails the test.
        for (Object o : JSONArray.fromObject(admin("GET", "/admin/jobs", null))) {
            if (((JSONObject) o).getInt("JobID") == jobID) {
                return (JSONObject) o;
            }
        }
        throw new AssertionError("The stand-in has no job " + jobID);
    }

    private static String admin(String method, String path, byte[] body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://localhost:" + port + path).openConnection();
        http.setRequestMethod(method);
        // Calls without a body, such as GET, never set setDoOutput.
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
        }
        // Any status but 200 fails the test, with the method and path as the message.
        assertEquals(method + " " + path, 200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // Polls every 250 ms, and the deadline is checked only after a failed check; with 10
        // seconds that is about 40 checks before the AssertionError.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(250);
        }
    }

    /** A job whose file cannot be printed goes to GTX as not processed, not as a printed cloud job. */
    @Test
    public void jobThatCannotBePrintedIsNotReportedAsPrinted() throws Exception {
        // The uploaded bytes are not a PDF, so printing this file fails.
        admin("PUT", "/admin/files/damaged-" + tag + ".pdf", "not a PDF".getBytes(StandardCharsets.US_ASCII));
        ClaimRecorder recorder = new ClaimRecorder();
        // Job 7000 has no page range.
        handle(recorder, "damaged-" + tag + ".pdf", 7000, null);
        // Exactly one claim, sent as not a printed cloud job.
        assertEquals(List.of(false), recorder.claims);
    }

    /** The default print path (PDFBox) prints only the job's page range. */
    @Test
    public void jobPrintsOnlyItsPageRange() throws Exception {
        // Two pages; the page range "2" must leave one page in the spooled job.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        admin("PUT", "/admin/files/pages-" + tag + ".pdf", pdf.toByteArray());
        int last = TestCups.lastJobId();
        ClaimRecorder recorder = new ClaimRecorder();
        handle(recorder, "pages-" + tag + ".pdf", 7001, "2");
        int cupsJob = TestCups.waitForJob(last, "erin-" + tag + "_7001", 30);
        // The CUPS data file d, the five-digit job id, then -001; ISO-8859-1 maps every byte to
        // one char.
        String spooled = new String(Files.readAllBytes(Paths.get(String.format("/var/spool/cups/d%05d-001", cupsJob))),
                StandardCharsets.ISO_8859_1);
        // Splitting on "\n%%Page: " gives one piece more than there are page markers, so one page
        // gives two pieces.
        assertEquals(1, spooled.split("\n%%Page: ").length - 1);
        assertEquals(List.of(true), recorder.claims);
    }

    /** ClientHelper: when the direct print tool cannot print, the job is printed through Java before it is claimed. */
    @Test
    public void sentJobIsPrintedThroughJavaWhenDirectPrintFails() throws Exception {
        // The home temp folder is made only if absent, and is deleted afterward only when this
        // test made it.
        File temp = new File(SystemProperties.getHomeDirectory(), "temp");
        boolean made = temp.mkdirs();
        String name = "sent-" + tag + ".pdf";
        // The source PDF sits in the service's temp folder and is passed as a file URI.
        File source = dir.resolve(name).toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(source);
        }
        try {
            int last = TestCups.lastJobId();
            ClaimRecorder recorder = new ClaimRecorder();
            ClientHelper.sendJob("dave-" + tag, name, source.toURI().toString(), testq, printServer, recorder, "site", null);
            // Java's lpr command line puts a space before the title
            TestCups.waitForJob(last, " " + name, 30);
            // One claim, as a printed cloud job, made after printing through Java.
            assertEquals(List.of(true), recorder.claims);
        } finally {
            if (made) {
                FileUtils.deleteQuietly(temp);
            }
        }
    }

    /** ClientHelper runs a tool that writes more than a pipe holds to its end. */
    @Test(timeout = 30000)
    public void toolWithMuchOutputEnds() throws Exception {
        // seq 200000 writes about 1.3 MB; the 30 s timeout fails the test if runCommand stalls on
        // a full pipe, and exit code 0 is expected.
        assertEquals(0, ClientHelper.runCommand(new String[] {"seq", "200000"}));
    }

    /** A job with no user name handled after a newer job moved the stored key on leaves the key where it is. */
    @Test
    public void olderJobWithNoUserNameKeepsTheNewerLastJobKey() throws Exception {
        MobileServiceAccount account = new MobileServiceAccount();
        account.setAccountID("msa-older-" + tag);
        account.setMobileServiceType(MobileServiceType.netZcoreCloudService);
        account.setBaseURL("localhost:" + port);
        // The stored key 9002 is newer than the job's 9001.
        account.setLastJobKey(9002);
        account.setMobileQueueServerNo(printServer.getKey());
        account = new MobileServiceDataBean().persist(account);
        // No user name is set on the job.
        ZprintJobInfo older = new ZprintJobInfo();
        older.setJobID(9001);
        older.setFileName("older.pdf");
        // run is called on this thread, so the key is read only after the handling ends.
        new CloudJobDAThread(older, account, testq, printServer, channel).run();
        assertEquals(Integer.valueOf(9002), storedLastJobKey(account));
    }

    /** HandleCloudPDFFileThread on a file of the stand-in, for the cloud user erin and the queue testq. */
    private static void handle(ClaimRecorder recorder, String file, int jobID, String pageRange) {
        ZprintJobInfo jobInfo = new ZprintJobInfo();
        jobInfo.setJobID(jobID);
        jobInfo.setUserName("erin-" + tag);
        jobInfo.setFileName("report.pdf");
        jobInfo.setCopies(1);
        jobInfo.setPageRange(pageRange);
        MobileServiceAccount account = new MobileServiceAccount();
        // The account is never persisted; only the largest int is set as its last job key.
        account.setLastJobKey(Integer.MAX_VALUE);
        // run on the caller's thread, so the recorder's claims are complete when handle returns.
        new HandleCloudPDFFileThread("https://localhost:" + port + "/patron/cloudjob/" + file, "site", jobID, testq,
                printServer, recorder, jobInfo, account).run();
    }

    /** The agent's channel, noting each claim it is asked for (true: as a printed cloud job) instead of making it. */
    private static class ClaimRecorder extends AgentToGTXInprocessClient {
        /**
         * Claims in call order; the tests compare the whole list, so an extra or a missing claim
         * also fails them.
         */
        final List<Boolean> claims = new ArrayList<>();

        @Override
        public void updatePrintJobUserName(ZprintJobInfo zJobInfo, PrintServer printServer, int queueNo,
                String machineSite, boolean isCloudPrint, int cloudJobID) {
            // Only the cloud-print flag is noted, and nothing is passed on to the parent class.
            claims.add(isCloudPrint);
        }
    }
}
