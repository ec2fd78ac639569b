/*
 * Checks net and cloud printing against the CUPS queue testq and the local print server's rows in
 * the test database. storeRows loads the cache, looks up the local print server's key, and adds a
 * device for the site whose mobile service queue is queue 1. Some tests run
 * PrintFile.sendJobToPrint on a daemon thread, because in one case it returns only once the job
 * appears in the database. Those tests wait for the job in CUPS through TestCups and add the
 * spooled job themselves. Other tests read the CUPS spool file that JavaPrintPDF produced, or
 * check the answers and job statuses when a file cannot be printed or converted.
 */
package com.zalberia.netzcoreprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branevia.cloudprinting.NetPrintRequest;
import com.branevia.cloudprinting.NetPrintResponse;
import com.valvizo.TestDatabase;
import com.valvizo.cache.CacheManager;
import com.valvizo.databean.CloudPrintJobDataBean;
import com.valvizo.ipp.TestCups;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.CloudPrintJobStatus;
import com.valvizo.value.CloudPrintJob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Net printing to the CUPS queue testq of setup/cups.sh: PrintFile through the PDFtoPrinter stand-in
 * (stubs/bin, linked into the project folder by setup/cups.sh) on the first print server, this
 * machine's (gtx.local.hostname) with testq as queue 1 in gtx_test, and JavaPrintPDF.
 */
public class NetPrintTest {
    /**
     * The site code is put on every request and names the device row added in storeRows.
     */
    private static final String site = "netprint-site";
    private static int serverKey;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void storeRows() throws Exception {
        TestDatabase.use();
        CacheManager.getInstance().initialize();
        serverKey = TestDatabase.localPrintServer();
        // INSERT IGNORE leaves a device row already present from an earlier run as it was.
        TestDatabase.update("INSERT IGNORE INTO ZPayDevice (DeviceName, MobileServiceQueueNo) VALUES (?, 1)", site);
    }

    @AfterClass
    public static void removeRows() throws Exception {
        // Only the net print test's job, titled 0_.pdf, is removed from the local print server.
        TestDatabase.update("DELETE FROM PrintJob WHERE PrintServerKey = ? AND DocumentTitle = '0_.pdf'", serverKey);
        TestDatabase.update("DELETE FROM ZPayDevice WHERE DeviceName = ?", site);
    }

    private File pdf(String name) throws Exception {
        // The file is a single blank page, saved by PDFBox into the test's temporary folder.
        File file = folder.newFile(name);
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(file);
        }
        return file;
    }

    private static NetPrintRequest request(File file) {
        NetPrintRequest request = new NetPrintRequest();
        request.setFileName(file.getName());
        request.setFullFileName(file.getPath());
        request.setPrintName("alice");
        // Two copies in black and white, for print name alice at the test site.
        request.setCopies(2);
        request.setColor(false);
        request.setSiteCode(site);
        return request;
    }

    /**
     * A black-and-white PDF goes to the site's queue with its copies; once the spooler's monitor
     * reports the job, the answer carries it claimed for the print name. PrintFile knows the job by
     * its title, "<cloud job id>_.pdf", 0 for a net print.
     */
    @Test
    public void pdfIsPrintedToTheSiteQueueAndAnsweredWithItsClaimedJob() throws Exception {
        File file = pdf("0_.pdf");
        int last = TestCups.lastJobId();
        // The call waits for the job to be reported, so it runs on its own daemon thread. If it
        // never returns, that thread does not keep the JVM alive.
        FutureTask<NetPrintResponse> sent = new FutureTask<>(() -> PrintFile.getInstance().sendJobToPrint(request(file)));
        Thread sender = new Thread(sent);
        sender.setDaemon(true);
        sender.start();

        // The CUPS job is found by a title of 0_.pdf among the jobs after the last one seen before
        // sending.
        int cupsJob = TestCups.waitForJob(last, "0_.pdf", 60);
        assertEquals(2, TestCups.jobAttribute(cupsJob, "copies").getInt());
        // This adds the CUPS job to the database as spooled on the local print server. The waiting
        // call needs that row to answer with the job.
        TestCups.addSpooledJob(serverKey, cupsJob, "0_.pdf", 1);

        NetPrintResponse response = sent.get(60, TimeUnit.SECONDS);
        assertEquals(0, response.getStatus());
        assertEquals(0, response.getPrintedWithOptionResult());
        assertEquals(cupsJob, response.getPrintJob().getJobNo());
        assertEquals("alice", response.getPrintJob().getUserName());
        // The job in the answer has the CUPS job number and the print name, and is claimed by the
        // system.
        assertEquals(ClaimedByUserType.ClaimedBySystem, response.getPrintJob().getClaimedByUser());
    }

    @Test
    public void fileOfAnUnsupportedTypeIsRefusedAndDeleted() throws Exception {
        // An .odt file is refused before printing, and PrintFile deletes it.
        File file = folder.newFile("notes.odt");
        NetPrintResponse response = PrintFile.getInstance().sendJobToPrint(request(file));
        assertEquals(1, response.getStatus());
        assertEquals("Unsupported file type.", response.getMessage());
        assertFalse(file.exists());
    }

    /** Java prints the PDF as PostScript, which asks for the copies itself. */
    @Test
    public void javaPrintPDFPrintsTheCopiesAsked() throws Exception {
        File file = pdf("java.pdf");
        int last = TestCups.lastJobId();
        String job = "java-" + System.nanoTime();
        new JavaPrintPDF().print(2, false, false, null, "testq", file.getPath(), job);
        int cupsJob = TestCups.waitForJob(last, job, 30);
        // A CUPS spool file is named d plus the job number in five digits plus -001 for the first
        // document. Here it is read as Latin-1 text to search the PostScript.
        String document = new String(Files.readAllBytes(Paths.get(String.format("/var/spool/cups/d%05d-001", cupsJob))),
                StandardCharsets.ISO_8859_1);
        // The copy count is asked for inside the PostScript itself.
        assertTrue(document.contains("/NumCopies 2 "));
    }

    /** Only a file named 0_.pdf can be the job titled "0_.pdf", so another name is answered without waiting. */
    @Test
    public void netPrintOfAnotherNameIsAnsweredWithoutWaitingForAJob() throws Exception {
        File file = pdf("report.pdf");
        FutureTask<NetPrintResponse> sent = new FutureTask<>(() -> PrintFile.getInstance().sendJobToPrint(request(file)));
        Thread sender = new Thread(sent);
        sender.setDaemon(true);
        sender.start();
        // No job is added to CUPS or the database here, so the answer has to come within the 60
        // seconds of the get.
        NetPrintResponse response = sent.get(60, TimeUnit.SECONDS);
        assertEquals(0, response.getStatus());
        assertEquals(0, response.getPrintedWithOptionResult());
        assertNull(response.getPrintJob());
    }

    /** A command that writes more than a pipe holds still runs to its end. */
    @Test
    public void commandWithMuchOutputEnds() throws Exception {
        // seq 200000 writes well over a megabyte, more than a pipe buffer holds. If that output
        // were not read, the command could not finish within the 30 seconds.
        FutureTask<Integer> run = new FutureTask<>(() -> PrintFile.getInstance().runCommand("seq 200000"));
        Thread runner = new Thread(run);
        runner.setDaemon(true);
        runner.start();
        assertEquals(Integer.valueOf(0), run.get(30, TimeUnit.SECONDS));
    }

    /** An image that cannot be made a PDF stays as it was sent. */
    @Test
    public void imageThatCannotBeConvertedIsKept() throws Exception {
        File image = folder.newFile("photo.jpg");
        // Plain text under a .jpg name cannot be read as an image.
        Files.write(image.toPath(), "not a picture".getBytes(StandardCharsets.US_ASCII));
        NetPrintRequest request = PrintFile.getInstance().getPDFFileNameForImage(request(image));
        assertTrue(image.exists());
        // The request still names the original file.
        assertEquals(image.getPath(), request.getFullFileName());
        assertEquals("photo.jpg", request.getFileName());
    }

    /** The same for a cloud job's image in the upload folder: kept, and the job rejected. */
    @Test
    public void cloudImageThatCannotBeConvertedIsKeptAndRejected() throws Exception {
        File uploads = new File("C:/CloudPrinting/UploadedFiles");
        // When no C: entry exists, the folders are made from scratch and the whole tree is removed
        // afterwards. Otherwise only the test image is deleted.
        boolean made = !new File("C:").exists();
        uploads.mkdirs();
        try {
            // The upload file name is the prefix 0_ followed by the job's file name.
            File image = new File(uploads, "0_photo.jpg");
            Files.write(image.toPath(), "not a picture".getBytes(StandardCharsets.US_ASCII));
            CloudPrintJob job = new CloudPrintJob();
            job.setFileName("photo.jpg");
            job.setStatus(CloudPrintJobStatus.NEW);
            job = PrintFile.getInstance().getPDFFileNameForImage(job);
            assertTrue(image.exists());
            assertEquals(CloudPrintJobStatus.REJECTED_EXCEPTION, job.getStatus());
        } finally {
            FileUtils.deleteQuietly(made ? new File("C:") : new File(uploads, "0_photo.jpg"));
        }
    }

    /** OfficeToPDF fails on a document it cannot convert: the job is rejected and keeps its file name. */
    @Test
    public void officeDocumentThatFailsToConvertIsRejected() throws Exception {
        CloudPrintJobDataBean jobs = new CloudPrintJobDataBean();
        CloudPrintJob job = new CloudPrintJob();
        job.setFileName("notes.docx");
        job.setStatus(CloudPrintJobStatus.NEW);
        // The job is persisted so that it has a key. The upload file is named with that key, and
        // the status can be read back after the call.
        job = jobs.persist(job);
        File document = new File("C:\\CloudPrinting\\UploadedFiles\\" + job.getKey() + "_notes.docx");
        try {
            Files.write(document.toPath(), "not a document".getBytes(StandardCharsets.US_ASCII));
            PrintFile.getInstance().getPDFfromOffice2(job, 0, 1, jobs);
            CloudPrintJob stored = jobs.getCloudPrintJob(job.getKey());
            assertEquals(CloudPrintJobStatus.REJECTED_EXCEPTION, stored.getStatus());
            assertEquals("notes.docx", stored.getFileName());
            assertTrue(document.exists());
        } finally {
            document.delete();
            // The file and the job row are removed even if an assertion fails.
            TestDatabase.update("DELETE FROM CloudPrintJob WHERE CloudPrintJobKey = ?", job.getKey());
        }
    }

    @Test
    public void officeDocumentWithAnUppercaseExtensionIsNotRefused() throws Exception {
        File file = folder.newFile("NOTES.DOCX");
        // Status 0 and a file still present show the upper-case .DOCX was not refused the way .odt
        // is.
        NetPrintResponse response = PrintFile.getInstance().sendJobToPrint(request(file));
        assertEquals(0, response.getStatus());
        assertTrue(file.exists());
    }

    @Test
    public void javaPrintPDFAnswersNoStatusWhenItCannotPrint() throws Exception {
        // The PDF path names a file that was never created in the temporary folder.
        assertNull(new JavaPrintPDF().print(1, true, false, null, "testq", new File(folder.getRoot(), "gone.pdf").getPath(), "gone"));
    }

    /** Only the pages asked for are printed. */
    @Test
    public void javaPrintPDFPrintsThePageRangeAsked() throws Exception {
        File file = folder.newFile("three.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(file);
        }
        int last = TestCups.lastJobId();
        String job = "java-" + System.nanoTime();
        // Page range 2-3 of a three-page document, with a non-null status from the call.
        assertNotNull(new JavaPrintPDF().print(1, false, true, "2-3", "testq", file.getPath(), job));
        int cupsJob = TestCups.waitForJob(last, job, 30);
        String document = new String(Files.readAllBytes(Paths.get(String.format("/var/spool/cups/d%05d-001", cupsJob))),
                StandardCharsets.ISO_8859_1);
        // Each printed page starts with a %%Page: comment on its own line, so the split gives one
        // more piece than there are pages: 3 pieces for 2 pages.
        assertEquals(2, document.split("\n%%Page: ").length - 1);
    }
}
