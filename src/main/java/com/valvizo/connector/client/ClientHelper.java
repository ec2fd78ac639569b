/*
 * Downloads print jobs from URLs into files under the home directory and sends them to a printer
 * by one of several routes: an external direct-print jar, the Java Print Service, a bundled spool
 * executable for spool files, or a bundled PDF sender driven by job options. The cloud entry
 * points first check the download link with a HEAD request. They then save and verify the file,
 * advance the mobile service account's last job key, print to each attached queue or to the secure
 * queue itself, delete the file and record printed jobs through agentToGTXChannel. The older path
 * downloads into a temp folder, tries direct printing first and falls back to javaPrint when the
 * tool's exit code is not zero. Shared state is limited to the files on disk, the class lock held
 * by the synchronized methods, and the JVM-wide redirect switch that doesURLExist turns off. Most
 * methods catch their own exceptions and do not rethrow them, so callers see failures as return
 * codes or not at all.
 */
package com.valvizo.connector.client;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.connector.client.eprintit.data.PrintJobWatcher;
import com.valvizo.connector.client.eprintit.data.UploadFilePutResponse;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.PrintQueueState;
import com.valvizo.util.FileUtil;
import com.valvizo.util.StrUtil;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.ws.rs.core.Response;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and a logger. directPrint and the twelve-argument printWithOption both
 * lock on the class. The latter calls the former, and because the lock is reentrant the nested
 * call proceeds while other callers wait.
 */
public class ClientHelper {

    private static final Logger log = LoggerFactory.getLogger(ClientHelper.class);

    /**
     * Starts the download-and-print path with fixed options: one copy, color, no page range,
     * duplex. Any exception is logged without its message and only at debug level, so the caller
     * gets no sign of failure.
     */
    public static final void sendJob(String username, String fileName, String fullDownloadLink, PrintQueue printQueue,
            PrintServer printServer, AgentToGTXChannel agentToGTXChannel, String siteCode, String passCode) {

        try {
            printWithOption(agentToGTXChannel, username, siteCode, printServer, printQueue, 1, Boolean.TRUE, null, true, fullDownloadLink,fileName,passCode);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: When trying to send jobs to a printer");
            }
        }
    }

    /**
     * Returns the direct print tool's exit code, -1 when it could not be run.
     */
    public static synchronized int directPrint(String fullFileName) {
        String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
        int result = -1;
        try {
            // Runs the bundled jar with the JRE under the home directory, passing the file path as
            // its only argument. The tool's exit code becomes the result, so 0 means it reported
            // success. If the process starts but the wait is interrupted, runCommand also yields
            // -1.
            String[] cmd = {currentHomeDir + "//jre//bin//java", "-jar", currentHomeDir + "//lib//direct_print-1.0.jar", fullFileName};
            result = runCommand(cmd);
            if (log.isDebugEnabled()) {
                log.debug("Direct Print Result for file is " + result);
            }

        } catch (Exception printExc) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while trying send job directly to a default printer: " + printExc.getMessage());
            }
        }
        return result;
    }

    /**
     * Copies the stream to the file in 1 KB chunks until read returns -1, overwriting any existing
     * file. An IOException is printed rather than rethrown, so callers learn of a failed copy only
     * by checking the file afterwards.
     */
    public static final void saveToFile(InputStream uploadedInputStream, String uploadedFileLocation) {
        try {
            OutputStream out = null;
            int read = 0;
            byte[] bytes = new byte[1024];
            out = new FileOutputStream(new File(uploadedFileLocation));
            while ((read = uploadedInputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }

            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the URL with its default protocol handler and streams it to disk through saveToFile. A
     * malformed URL or a failure to open is swallowed, and the warning is written only when debug
     * logging is on, so a failure shows only as a missing or partial file.
     */
    public static final void saveUrltoFile(String urlPrint, String fullFileName) {
        try {
            URL url = new URL(urlPrint);
            saveToFile(url.openStream(), fullFileName);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.warn("Exception saving ValviZo Cloud File: " + ex.toString());
            }
        }
    }

    /**
     * Prints through the Java Print Service. It downloads into the home temp folder, opens the
     * file, picks a service by queue name and prints with the file name as the job name. It then
     * waits for completion, records the job with job id 0 and deletes the temp file. A failure
     * after the single retry lands in the outer catch, so the job is then neither recorded nor
     * deleted.
     */
    public static final void javaPrint(String username, String fileName, String downloadLink, PrintQueue printQueue, AgentToGTXChannel agentToGTXChannel, PrintServer printServer, String siteCode, String passCode) {
        try {
            String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
            // The file name is used as given under temp, so two jobs with the same name share one
            // path.
            String fullFileName = currentHomeDir + "//temp//" + fileName;
            FileInputStream fileInputStream = null;
            Thread.sleep(200);
            try {
                saveUrltoFile(downloadLink, fullFileName);
                File savedFile = new File(fullFileName);
                // These checks only add delay, since saveUrltoFile has already returned. If the
                // file is still missing after up to 5 seconds, the FileInputStream constructor
                // throws FileNotFoundException and the catch below retries.
                if (!savedFile.exists()) {
                    Thread.sleep(2000);
                }
                if (!savedFile.exists()) {
                    Thread.sleep(3000);
                }
                fileInputStream = new FileInputStream(fullFileName);
            } catch (Exception ex) {
                File fileToDelete = new File(fullFileName);
                if (fileToDelete.exists()) {
                    deleteFileWithRetry(new File(fullFileName));
                }
                Thread.sleep(5000);
                saveUrltoFile(downloadLink, fullFileName);
                fileInputStream = new FileInputStream(fullFileName);
            }
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            // Only services that accept an auto-sensed input stream are listed. The attribute set
            // is still empty here, so it adds no further filter to the lookup.
            PrintService pservices[] = PrintServiceLookup.lookupPrintServices(
                    flavor, aset);
            int printnbr = 0;

            // Without a queue name the first listed service is used, and getPrinterNumber also
            // falls back to index 0 when no name matches. If the lookup returns no services, the
            // array access throws and the outer catch ends the attempt.
            if (printQueue == null || StrUtil.isEmpty(printQueue.getQueueName())) {

            } else {
                printnbr = getPrinterNumber(printQueue.getQueueName(), pservices);
            }
            DocPrintJob pj = pservices[printnbr].createPrintJob();

            if (pj != null && pj.getPrintService() != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Print Service name is " + pj.getPrintService().getName());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to find a Print Service.");
                }
            }
            HashDocAttributeSet das = new HashDocAttributeSet();
            Doc doc = new SimpleDoc(fileInputStream, flavor, null);

            // The watcher is created before print is called, and the stream is closed only after
            // waitForDone returns.
            PrintJobWatcher pjDone = new PrintJobWatcher(pj);

            // Only the job name is requested, so copies and every other option are left to the
            // printer's defaults.
            aset.add(new JobName(fileName, null));
            pj.print(doc, aset);
            pjDone.waitForDone();
            fileInputStream.close();
            // Records the job against the queue's number with job id 0, before the temp file is
            // deleted.
            agentToGTXChannel.updatePrintJobUserName(username, fileName, printServer, printQueue.getQueueNo(), siteCode, passCode, Boolean.TRUE, 0);
            deleteFileWithRetry(new File(fullFileName));
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }

    }

    /**
     * Deletes the file, then retries up to 10 more times while it still exists, pausing 1 second
     * after each retry, so it can block for about 10 seconds. Files.delete throws when the file
     * has already gone or cannot be removed. That exception ends the loop in the catch below with
     * only a debug log.
     */
    public static final void deleteFileWithRetry(File toDelete) {
        try {
            if (toDelete.exists()) {
                int count = 0;
                Files.delete(toDelete.toPath());
                while (toDelete.exists() && count < 10) {
                    count++;
                    Files.delete(toDelete.toPath());
                    Thread.sleep(1000);
                }
                if (toDelete.exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug("deleteFileWithRetry: did not delete file " + toDelete.getName());
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("deleteFileWithRetry: deleted file " + toDelete.getName());
                    }
                }
            } else if (log.isDebugEnabled()) {
                log.debug("deleteFileWithRetry: No file to be deleted" + toDelete.getName());
            }
        } catch (Exception Ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: while trying to delete file " + toDelete.getName());
            }
        }

    }

    /**
     * Returns the index of the first service whose name equals printerName ignoring case, or 0
     * when none matches, so an unknown name selects the first service without notice. Example:
     * with services named "Office" and "Lab", the name "lab" gives 1 and "Hall" gives 0. A null
     * printerName never matches, since equalsIgnoreCase(null) is false.
     */
    public static final int getPrinterNumber(final String printerName, PrintService[] pservices) {
        int printerNum = -1;
        int counter = 0;
        boolean found = false;
        while (found == false && counter < pservices.length) {
            PrintService ps = pservices[counter];
            if (ps.getName().equalsIgnoreCase(printerName)) {
                printerNum = counter;
                found = true;
            } else {
                counter++;
            }

        }
        if (printerNum > -1) {
            return printerNum;
        }
        return 0;
    }

    /**
     * Sends a multipart PUT with the job fields to the upload endpoint on the configured host at
     * port 7778. If the first attempt throws, the client is rebuilt and the request is sent once
     * more outside any try, so a second failure propagates to the caller. A non-200 status or a
     * response without a note is logged at debug level only.
     */
    public static final Integer uploadJob(String printName, String fileName, String urlStr) {
        Integer ref = 0;
        FormDataMultiPart multiPart = new FormDataMultiPart();
        multiPart.field("SecureID", "YOUR_SECURE_ID");
        multiPart.field("SecureKey", "YOUR_SECURE_KEY");
        multiPart.field("PrintName", printName);
        multiPart.field("SiteCode", "0");
        multiPart.field("Copies", "1");
        multiPart.field("Color", "true");
        multiPart.field("JobName", fileName);
        multiPart.field("UrlPrint", urlStr);
        Client uploadClient = Client.create(createClientConfig());
        // The host is read from SystemProperties on each call, while the port and path are fixed.
        String uploadUrlStr = "https://" + SystemProperties.getInstance().getGTXHostname() + ":7778/netzcore/cloudprinting/uploadfile";
        ClientResponse response = null;

        try {

            WebResource webResource = uploadClient.resource(URI.create(uploadUrlStr));
            response = webResource.type("multipart/form-data").put(ClientResponse.class, multiPart);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: when https uploading file: " + ex.getMessage());
            }
            // The retry uses the same URL as the first attempt, with a fresh client built from
            // createClientConfig.
            uploadUrlStr = "https://" + SystemProperties.getInstance().getGTXHostname() + ":7778/netzcore/cloudprinting/uploadfile";
            uploadClient = Client.create(createClientConfig());

        }

        if (response == null) {
            WebResource webResource = uploadClient.resource(URI.create(uploadUrlStr));
            response = webResource.type("multipart/form-data").put(ClientResponse.class, multiPart);
        }
        try {
            // Only 200 counts as success; any other status, including other 2xx codes, is logged
            // as a failed upload.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to upload file");
                }
            } else {
                UploadFilePutResponse uploadFilePutResponse = new UploadFilePutResponse();
                // A 200 reply is read as UploadFilePutResponse and judged by a non-empty note. A
                // body that cannot be mapped throws into the catch below.
                uploadFilePutResponse = response.getEntity(UploadFilePutResponse.class);
                if (uploadFilePutResponse != null && !StrUtil.isEmpty(uploadFilePutResponse.getNote())) {

                } else {
                    log.debug("Unable to upload file");
                }
            }
        } catch (Exception exUpload) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: when uploading files: " + exUpload.getMessage());
            }
        }
        return ref;
    }

    /**
     * Builds a Jersey client config whose HTTPS settings use the JVM's default SSL context and
     * default hostname verifier, so connections follow the JVM-wide TLS setup. Exceptions from
     * either step are ignored, so a config is always returned, possibly without the HTTPS
     * property.
     */
    public static final ClientConfig createClientConfig() {
        DefaultClientConfig config = new DefaultClientConfig();

        SSLContext securityContext = null;
        try {
            securityContext = SSLContext.getDefault();
        } catch (GeneralSecurityException geseException) {
        }

        try {
            config.getProperties().put(
                    HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
                    new HTTPSProperties(
                            HttpsURLConnection.getDefaultHostnameVerifier(),
                            securityContext));
        } catch (Exception ex) {
        }
        return config;
    }

    /**
     * Runs the download-and-print path for one job. It saves the link into the home temp folder
     * and runs directPrint on it; on success it records the job with job id 0 and deletes the
     * file. A nonzero exit code is turned into an IOException so that the catch hands the job to
     * javaPrint, which downloads the file again to the same path.
     */
    public static synchronized int printWithOption(AgentToGTXChannel agentToGTXChannel, String username, String siteCode, PrintServer printServer, PrintQueue printQueue, int copies, boolean color, String pages, boolean isDuplex, String downloadLink, String fileName, String passCode) {
        int result = -1;
        String fullFileName = null;
        String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
        fullFileName = currentHomeDir + "//temp//" + fileName;
        try {
            try {
                // Nothing here opens the saved file, so a missing file is found only when
                // directPrint runs on it. saveUrltoFile swallows its own errors, so the inner
                // catch is reached only by exceptions such as an interrupt during a sleep.
                Thread.sleep(1000);
                try {
                    saveUrltoFile(downloadLink, fullFileName);
                    File savedFile = new File(fullFileName);
                    if (!savedFile.exists()) {
                        Thread.sleep(2000);
                    }
                    if (!savedFile.exists()) {
                        Thread.sleep(3000);
                    }

                } catch (Exception ex) {
                    File fileToDelete = new File(fullFileName);
                    if (fileToDelete.exists()) {
                        deleteFileWithRetry(new File(fullFileName));
                    }
                    Thread.sleep(5000);
                    saveUrltoFile(downloadLink, fullFileName);
                }
            } catch (Exception saveEx) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception when saving the file: " + saveEx.getMessage());
                }

            }
            try {
                // Any exit code other than 0 counts as failure, including -1 when the tool cannot
                // be started.
                if (directPrint(fullFileName) != 0) {
                    throw new IOException("Direct print failed for " + fullFileName);
                }
                agentToGTXChannel.updatePrintJobUserName(username, fileName, printServer, printQueue.getQueueNo(), siteCode, passCode, Boolean.TRUE, 0);
                deleteFileWithRetry(new File(fullFileName));
            } catch (Exception runComEx) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception while sending jobs to Printer: " + runComEx);
                }
                //Try to fail over option for the Printing
                javaPrint(username, fileName, downloadLink, printQueue, agentToGTXChannel, printServer, siteCode, passCode);

            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }
        return result;
    }

    /**
     * Prints an already saved file through the Java Print Service, using the job's copy count as a
     * Copies attribute. The service is chosen by name as in javaPrint, falling back to the first
     * service. The method returns once print returns, does not record the job, and logs any
     * failure at debug level only.
     */
    public static void javaPrintSimple(String fileName, String fullFileName, String printerName, ZprintJobInfo jobInfo) {

        try {
            FileInputStream fileInputStream = new FileInputStream(fullFileName);
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            PrintService pservices[] = PrintServiceLookup.lookupPrintServices(
                    flavor, aset);
            int printnbr = 0;

            if (StrUtil.isEmpty(printerName)) {

            } else {
                printnbr = getPrinterNumber(printerName, pservices);
            }
            DocPrintJob pj = pservices[printnbr].createPrintJob();

            if (pj != null && pj.getPrintService() != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Print Service name is " + pj.getPrintService().getName());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to find a Print Service.");
                }
            }
            HashDocAttributeSet das = new HashDocAttributeSet();
            Doc doc = new SimpleDoc(fileInputStream, flavor, null);

            PrintJobWatcher pjDone = new PrintJobWatcher(pj);

            aset.add(new JobName(fileName, null));
            // Copies rejects values below 1 with IllegalArgumentException, which the catch logs,
            // so a job with zero copies prints nothing here.
            aset.add(new Copies(jobInfo.getCopies()));
            pj.print(doc, aset);

            fileInputStream.close();

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }

    }

    /**
     * Starts the command without a shell, reads stderr to its end while logging each line at error
     * level, then waits and returns the exit code. An IOException from starting the process, such
     * as a missing executable, propagates to the caller. An interrupt while waiting yields -1.
     */
    public static int runCommand(String[] command)
            throws IOException {
        int returnValue = -1;
        try {
            // the output is dropped and stderr read while the command runs, so neither pipe fills up
            Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

            InputStream stderr = process.getErrorStream();
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                log.error("<ERROR> " + line);

            }
            process.waitFor();

            returnValue = process.exitValue();
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exceptoin when executing cmd: " + e.getMessage());
            }
        }

        return returnValue;
    }

    /**
     * Downloads a cloud spool job to CloudJobs under the home directory and prints it; jobId 42
     * gives the file "42_.SPL". If a HEAD request on the link does not return 200, the file is not
     * fetched, but the last job key is still advanced and the method returns. Otherwise the file
     * is saved and checked with FileUtil.checkFileCopy, and the key is advanced whether or not the
     * save worked. Only a saved file is sent to the attached queues, or to the secure queue when
     * none are attached, and it is deleted afterwards.
     */
    public static void handleSecureSpoolFile(String downloadLink, String siteID, Integer jobId, PrintQueue securePrintQueue, PrintServer printServer, AgentToGTXChannel agentToGTXChannel, ZprintJobInfo jobInfo, MobileServiceAccount mService) {
        String fullFileName = null;
        String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
        
        try {
            // createDirectories does nothing when the folder already exists. A failure is only
            // logged, and the download below then fails to write.
            Files.createDirectories(Paths.get(currentHomeDir + "//CloudJobs"));
        } catch (Exception exNewDir) {
            if (log.isDebugEnabled()) {
                log.debug("Ex when trying to create dir: " + exNewDir.toString());
            }
        }
        fullFileName = currentHomeDir + "//CloudJobs//" + jobId + "_" + ".SPL";

        
        try {
            Thread.sleep(500);
        
             boolean savedFile = false;
        try{
        if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Just before Saving the file: " + fullFileName + " for download link of: " + downloadLink);
        }
        URL url = new URL (downloadLink);
    // A connection failure in the HEAD request throws IOException into the catch below, which
    // leads to a delete-and-retry download instead of the early return.
    boolean goodURL = doesURLExist(url);
    if (!goodURL){
        if (log.isDebugEnabled()) {
            log.debug("Download File is not ready for the current JobKey: " + jobInfo.getJobID());
        }
        
           try {
                    if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                        log.debug("Service Last Job Key: " + mService.getLastJobKey() + " Current JobKey: " + jobInfo.getJobID());
                    }
                    // The key only moves forward: a job id at or below the stored key leaves the
                    // account untouched and sends no update. If reading or updating throws, the
                    // catch sets the key to this job id without comparing and sends the update
                    // once more. An exception from that second update falls into the enclosing
                    // catch.
                    if (jobInfo.getJobID() > mService.getLastJobKey()) {
                        mService.setLastJobKey(jobInfo.getJobID());
                        agentToGTXChannel.updateMobileServiceAccount(mService);
                    }
            
        }catch (Exception exJK){
            log.debug("Exception: "+exJK.toString());
            mService.setLastJobKey(jobInfo.getJobID());
                agentToGTXChannel.updateMobileServiceAccount(mService);
                log.debug("Just saved the last jobKey");
        }
        return;
    }
            saveUrltoFile(downloadLink, fullFileName);
            // checkFileCopy is called twice in a row with no pause between the calls; the second
            // call is the only re-check on this path.
            savedFile = FileUtil.checkFileCopy(fullFileName);
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                if (savedFile) {
                    log.debug("File was saved. " + fullFileName);
                } else {
                    log.debug("File was NOT saved. " + fullFileName);
                }
            }

            if (!savedFile) {
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Checking again if the file was saved: " + fullFileName);
                }
                savedFile = FileUtil.checkFileCopy(fullFileName);
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    if (savedFile) {
                        log.debug("File was saved second time. " + fullFileName);
                    } else {
                        log.debug("File was NOT saved second time either. " + fullFileName);
                    }
                }
            }

        } catch (Exception ex) {
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("In the Exception area of File Save : " + ex.toString());
            }
            File fileToDelete = new File(fullFileName);
            if (fileToDelete.exists()) {
                deleteFileWithRetry(new File(fullFileName));
            }
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("In the Exception area sleeping for 2 sec");
            }
            Thread.sleep(2000);
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("In the Exception area Trying to save the file again");
            }
            saveUrltoFile(downloadLink, fullFileName);
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("In the Exception area. Checking if the file was saved");
            }
            savedFile = FileUtil.checkFileCopy(fullFileName);
            if (savedFile) {
                log.debug("In the Exception area. File was saved second time. " + fullFileName);
            } else {
                log.debug("In the Exception area. File was NOT saved second time either. " + fullFileName);
            }
        }
                
            try {
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Service Last Job Key: " + mService.getLastJobKey() + " Current JobKey: " + jobInfo.getJobID());
                }
                // Uses the same forward-only key update as above. Here it runs for every job that
                // passed the HEAD check, even when the file could not be saved.
                if (jobInfo.getJobID() > mService.getLastJobKey()) {
                    mService.setLastJobKey(jobInfo.getJobID());
                    agentToGTXChannel.updateMobileServiceAccount(mService);
                }
            }catch (Exception exJK){
            log.debug("Exception: "+exJK.toString());
            mService.setLastJobKey(jobInfo.getJobID());
                agentToGTXChannel.updateMobileServiceAccount(mService);
                log.debug("Just saved the last jobKey");
        }
            if (!savedFile){
                if (log.isDebugEnabled() ){
                    log.debug("File for Cloud Job ID: "+jobInfo.getJobID()+" is not saved or processed.");
                }
                return;
            }
            // Each attached entry is split on hyphens and the second piece is parsed as the queue
            // number, so "Q-7" and "Q-7-2" both give 7. An entry without a hyphen, or with a
            // non-numeric second piece, throws. The outer catch then ends the loop, and the file
            // is not deleted.
            List<String> queueKeyArray = securePrintQueue.getAttachedPrinters();
            if (queueKeyArray != null && queueKeyArray.size() > 0) {
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Secure PRINT Queue has " + queueKeyArray.size());
                }
                for (String printQueueStr : queueKeyArray) {
                    String queueNoStr = printQueueStr.split("-")[1];
                    int queueNo = Integer.parseInt(queueNoStr);
                    PrintQueue printQueue = agentToGTXChannel.getPrintQueue(printServer.getKey(), queueNo);
                    // LOG_ONLY queues get the spool tool run directly, and the job is not recorded
                    // through agentToGTXChannel. ACTIVE queues go through sendSPLToPrinter, which
                    // also records the job. Queues in any other state are skipped.
                    if (printQueue.getPrintQueueState().equals(PrintQueueState.LOG_ONLY)) {
                        String[] printCommand = {currentHomeDir + "\\bin\\spool.exe", fullFileName, printQueue.getQueueName()};

                        runCommand(printCommand);
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {

                        }
                        continue;
                    } else if (printQueue.getPrintQueueState().equals(PrintQueueState.ACTIVE)) {
                        sendSPLToPrinter(printQueue, fullFileName, jobInfo, agentToGTXChannel, printServer, siteID, jobId);

                    }
                }
            } else {
                sendSPLToPrinter(securePrintQueue, fullFileName, jobInfo, agentToGTXChannel, printServer, siteID, jobId);
            }
            // The spool file is removed only after every queue has been handled, so each queue
            // reads the same file.
            File fileToDelete = new File(fullFileName);
            if (fileToDelete.exists()) {
                deleteFileWithRetry(fileToDelete);
            }
        } catch (Exception saveEx) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when saving the file: " + saveEx.getMessage());
            }
        }

    }
    
    
    /**
     * Follows the same download, HEAD check and last-job-key flow as handleSecureSpoolFile, for a
     * PDF in CloudJobs named after the job id and printed through masterPdfToPrinter. Every
     * attached queue gets the file whatever its state, and the secure queue is used when none are
     * attached. After the file is deleted, the job is recorded against the secure queue's number,
     * not the attached queues'.
     */
    public static void handleCloudPDFFile(String downloadLink, String siteID, Integer jobId, PrintQueue securePrintQueue, PrintServer printServer, AgentToGTXChannel agentToGTXChannel, ZprintJobInfo jobInfo, MobileServiceAccount mService) {
        String fullFileName = null;
        String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
        
        try {
            Files.createDirectories(Paths.get(currentHomeDir + "//CloudJobs"));
        } catch (Exception exNewDir) {
            if (log.isDebugEnabled()) {
                log.debug("Ex when trying to create dir: " + exNewDir.toString());
            }
        }
        try {
            Files.createDirectories(Paths.get(currentHomeDir + "//CloudJobs"));
        } catch (Exception exNewDir) {
            if (log.isDebugEnabled()) {
                log.debug("Ex when trying to create dir: " + exNewDir.toString());
            }
        }
        fullFileName = currentHomeDir + "//CloudJobs\\" + jobId + "_" + ".pdf";

        
        try {
            Thread.sleep(500);
            
           boolean savedFile = false;
        try{
        if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.warn("Just before Saving the file: " + fullFileName + " for download link of: " + downloadLink);
        }
        URL url = new URL (downloadLink);
    boolean goodURL = doesURLExist(url);
    if (!goodURL){
        if (log.isDebugEnabled()) {
            log.warn("Download File is not ready for the current JobKey: " + jobInfo.getJobID());
        }
        
           try {
                    if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                        log.debug("Service Last Job Key: " + mService.getLastJobKey() + " Current JobKey: " + jobInfo.getJobID());
                    }
                    if (jobInfo.getJobID() > mService.getLastJobKey()) {
                        mService.setLastJobKey(jobInfo.getJobID());
                        agentToGTXChannel.updateMobileServiceAccount(mService);
                    }
            
        }catch (Exception exJK){
            log.debug("Exception: "+exJK.toString());
            mService.setLastJobKey(jobInfo.getJobID());
                agentToGTXChannel.updateMobileServiceAccount(mService);
                log.debug("Just saved the last jobKey");
        }
        return;
    }
            saveUrltoFile(downloadLink, fullFileName);
            savedFile = FileUtil.checkFileCopy(fullFileName);
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                if (savedFile) {
                    log.warn("File was saved. " + fullFileName);
                } else {
                    log.warn("File was NOT saved. " + fullFileName);
                }
            }

            if (!savedFile) {
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.warn("Checking again if the file was saved: " + fullFileName);
                }
                savedFile = FileUtil.checkFileCopy(fullFileName);
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    if (savedFile) {
                        log.warn("File was saved second time. " + fullFileName);
                    } else {
                        log.warn("File was NOT saved second time either. " + fullFileName);
                    }
                }
            }

        } catch (Exception ex) {
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.warn("In the Exception area of File Save : " + ex.toString());
            }
            File fileToDelete = new File(fullFileName);
            if (fileToDelete.exists()) {
                deleteFileWithRetry(new File(fullFileName));
            }
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.warn("In the Exception area sleeping for 2 sec");
            }
            Thread.sleep(2000);
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.warn("In the Exception area Trying to save the file again");
            }
            saveUrltoFile(downloadLink, fullFileName);
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.warn("In the Exception area. Checking if the file was saved");
            }
            savedFile = FileUtil.checkFileCopy(fullFileName);
            if (savedFile) {
                log.warn("In the Exception area. File was saved second time. " + fullFileName);
            } else {
                log.warn("In the Exception area. File was NOT saved second time either. " + fullFileName);
            }
        }
                
            try {
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Service Last Job Key: " + mService.getLastJobKey() + " Current JobKey: " + jobInfo.getJobID());
                }
                if (jobInfo.getJobID() > mService.getLastJobKey()) {
                    mService.setLastJobKey(jobInfo.getJobID());
                    agentToGTXChannel.updateMobileServiceAccount(mService);
                }
            }catch (Exception exJK){
            log.debug("Exception: "+exJK.toString());
            mService.setLastJobKey(jobInfo.getJobID());
                agentToGTXChannel.updateMobileServiceAccount(mService);
                log.debug("Just saved the last jobKey");
        }
            // A file that could not be saved ends the job here, after the key update, so no queue
            // is tried.
            if (!savedFile){
                if (log.isDebugEnabled() ){
                    log.debug("File for Cloud Job ID: "+jobInfo.getJobID()+" is not saved or processed.");
                }
                return;
            }
            List<String> queueKeyArray = securePrintQueue.getAttachedPrinters();
            if (queueKeyArray != null && queueKeyArray.size() > 0) {
                if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Secure PRINT Queue has " + queueKeyArray.size());
                }
                // Unlike the spool path, no queue state is checked here, so every attached queue
                // gets the file.
                for (String printQueueStr : queueKeyArray) {
                    String queueNoStr = printQueueStr.split("-")[1];
                    int queueNo = Integer.parseInt(queueNoStr);
                    PrintQueue printQueue = agentToGTXChannel.getPrintQueue(printServer.getKey(), queueNo);
                    
                        if (log.isDebugEnabled()) {
                    log.debug("Sending file to MasterPrinter for the attached queue: " + jobId);
                        }
                    masterPdfToPrinter(fullFileName, jobInfo, printServer, printQueue);                 
                }
            } else { 
                if (log.isDebugEnabled()) {
                    log.debug("Sending file to MasterPrinter: " + jobId);
                }
                    masterPdfToPrinter(fullFileName, jobInfo, printServer, securePrintQueue);
                
            }
            File fileToDelete = new File(fullFileName);
            if (fileToDelete.exists()) {
                deleteFileWithRetry(fileToDelete);
            }
            try {
                // For the vendor named in this test with more than one copy, the job is recorded
                // once per copy, so 3 copies give 3 calls. Every other case records it once with
                // the same arguments.
                if (!StrUtil.isEmpty(jobInfo.getPrinterVendor())) {
                    if ("Xerox".equalsIgnoreCase(jobInfo.getPrinterVendor())) {
                        if (jobInfo.getCopies() > 1) {
                            for (int i = 0; i < jobInfo.getCopies(); i++) {
                                agentToGTXChannel.updatePrintJobUserName(jobInfo.getUserName(), jobInfo.getFileName(), printServer, securePrintQueue.getQueueNo(), siteID, jobInfo.getPassCode(), Boolean.TRUE,jobId);
                            }

                        } else {
                            agentToGTXChannel.updatePrintJobUserName(jobInfo.getUserName(), jobInfo.getFileName(), printServer, securePrintQueue.getQueueNo(), siteID, jobInfo.getPassCode(), Boolean.TRUE,jobId);
                        }
                    } else {
                        agentToGTXChannel.updatePrintJobUserName(jobInfo.getUserName(), jobInfo.getFileName(), printServer, securePrintQueue.getQueueNo(), siteID, jobInfo.getPassCode(), Boolean.TRUE,jobId);
                    }
                } else {
                    agentToGTXChannel.updatePrintJobUserName(jobInfo.getUserName(), jobInfo.getFileName(), printServer, securePrintQueue.getQueueNo(), siteID, jobInfo.getPassCode(), Boolean.TRUE,jobId);
                }

            } catch (Exception exUserUpdate) {
                if (log.isDebugEnabled()) {
                    log.warn("Exception when trying to update the Cloud Print Print Name for PDF " + exUserUpdate.toString());
                }
            }

            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("Sent request to update the user to : " + jobInfo.getUserName());
            }

        } catch (Exception saveEx) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when saving the pdf file: " + saveEx.getMessage());
            }
        }

    }
    
     /**
      * Sends a HEAD request and returns true only for status 200. setFollowRedirects is a static
      * switch, so turning it off here also affects every later HttpURLConnection in the JVM, and a
      * redirect reply such as 302 counts as not found. A non-HTTP URL fails the cast with
      * ClassCastException and a connection error throws IOException; both reach the callers'
      * save-retry catch.
      */
     private static boolean doesURLExist(URL url) throws IOException {
    // We want to check the current URL
        HttpURLConnection.setFollowRedirects(false);
    // We don't need to get data
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestMethod("HEAD");
    // Send a browser User-Agent
         httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
        int responseCode = httpURLConnection.getResponseCode();  
    // We only accept response code 200
        return responseCode == HttpURLConnection.HTTP_OK;
}

    /**
     * Runs the spool executable with the file path and queue name, then records the job against
     * that queue's number. The job is recorded once runCommand returns, whatever its exit code;
     * only a failure to start the tool, which throws, skips the record. A failed record call is
     * logged and does not stop the method.
     */
    private static void sendSPLToPrinter(PrintQueue printQueue, String fullFileName, ZprintJobInfo jobInfo, AgentToGTXChannel agentToGTXChannel, PrintServer printServer, String siteID, Integer jobId) {
        if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
            log.debug("Start sending spool file to a print QUEUE: " + printQueue.getQueueName());
        }
        try {
            String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
            String[] printCommand = {currentHomeDir + "\\bin\\spool.exe", fullFileName, printQueue.getQueueName()};
            runCommand(printCommand);
            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("Sent Job to  " + printQueue.getQueueName() + " and about to update the user to : " + jobInfo.getUserName());
            }
            try {
                    agentToGTXChannel.updatePrintJobUserName(jobInfo.getUserName(), jobInfo.getFileName(), printServer, printQueue.getQueueNo(), siteID, jobInfo.getPassCode(), Boolean.TRUE,jobId);                
            } catch (Exception exUserUpdate) {
                if (log.isDebugEnabled()) {
                    log.warn("Exception when trying to update the Cloud Print Print Name for Spool file " + exUserUpdate.toString());
                }
            }

            if (log.isDebugEnabled() &&  SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("Sent request to update the user to : " + jobInfo.getUserName());
            }

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }
    }

    private static String intToString(int num, int digits) {
        StringBuffer s = new StringBuffer(digits);
        // pad with leading zeros up to the requested width
        int zeroes = digits - (int) (Math.log(num) / Math.log(10)) - 1;
        for (int i = 0; i < zeroes; i++) {
            s.append(0);
        }
        return s.append(num).toString();
    }

    /**
     * Chooses how to print a saved PDF with a mode value: 1 by default, 99 when the document has
     * an AcroForm, and 0 for a single color simplex copy larger than 3 MiB, which overrides the
     * form case. For the vendor named in the test, simplex jobs always get 0 and duplex jobs 99,
     * overriding both earlier rules. Mode 0 prints through javaPrintSimple. Modes 1 and 99 both
     * call the six-argument printWithOption with the same arguments and differ only in the debug
     * message.
     */
    public static int masterPdfToPrinter(String fullFileName, ZprintJobInfo jobInfo, PrintServer printServer, PrintQueue printQueue) {
        int result = -1;
        int printingWithOption = 1;
        try {
        
        // PDFBox loads the document only to look for a form and closes it before printing; the
        // routes below open the file again by path. A file PDFBox cannot parse throws here, so
        // nothing is printed and -1 is returned.
        PDDocument document = org.apache.pdfbox.Loader.loadPDF(new File(fullFileName));
        if (document.getDocumentCatalog().getAcroForm() != null) {
            printingWithOption = 99;
        }

        document.close();
        
        if (jobInfo.getCopies() == 1) {
                if (jobInfo.isColor() && !jobInfo.isDuplex()) {
                    try {
                        File currentFile = new File(fullFileName);
                        // Example: one copy, color, simplex and a 4,000,000-byte file exceed
                        // 3,145,728 bytes and select mode 0. A 2,000,000-byte file keeps mode 1,
                        // or 99 if it has a form.
                        if (currentFile.length() > 3 * 1024 * 1024) {
                            printingWithOption = 0;
                        }
                    } catch (Exception exFileSize) {
                        log.debug("Exception checking file size: "+exFileSize.toString());
                    } 
                }
            }
        

        
        if (!StrUtil.isEmpty(jobInfo.getPrinterVendor()) && "Xerox".equalsIgnoreCase(jobInfo.getPrinterVendor())) {
            if(!jobInfo.isDuplex()) printingWithOption = 0;
            else printingWithOption = 99;
        }

        String cmd = null;
        if (printingWithOption == 0) {
            if (!StrUtil.isEmpty(jobInfo.getPrinterVendor())) {
                    if ("Xerox".equalsIgnoreCase(jobInfo.getPrinterVendor())) {
                        // For that vendor javaPrintSimple is called once per copy, and each call
                        // also sets its Copies attribute from jobInfo.
                        for (int i = 0; i < jobInfo.getCopies(); i++) {
                            javaPrintSimple(jobInfo.getFileName(), fullFileName, printQueue.getQueueName(), jobInfo);
                        }
                    } else {
                        javaPrintSimple(jobInfo.getFileName(), fullFileName, printQueue.getQueueName(), jobInfo);
                    }
                } else {
                    javaPrintSimple(jobInfo.getFileName(), fullFileName, printQueue.getQueueName(), jobInfo);
                }
        
        } else if (printingWithOption == 1) {
            if (log.isDebugEnabled()) {
                log.debug("Sending jobs to Printer with Print Options: " + jobInfo.getJobID());
            }
            result = printWithOption(printQueue.getQueueName(),jobInfo.getCopies(),jobInfo.isColor(),jobInfo.getPageRange(), jobInfo.isDuplex(),fullFileName);
            
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Sending jobs to Printer without Print Options: " + jobInfo.getJobID());
            }
            result = printWithOption(printQueue.getQueueName(),jobInfo.getCopies(),jobInfo.isColor(),jobInfo.getPageRange(), jobInfo.isDuplex(),fullFileName);
            
        }
        
        if (result == -1) {
            Thread.sleep(2000);
            result = runPDFCommand(cmd);
        }

        if (SystemProperties.getInstance().isExtremeLoggingEnabled() &&  log.isDebugEnabled()) {
            log.debug("After sending the job to P_Printer: " + result);
        }

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when P_Printer: " + ex.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Builds the argument list for the bundled PDF sender and returns its exit code, or -1 when it
     * cannot be started. Example: queue "Front", 2 copies, duplex and pages "1-3" give
     * -file=<path> -printername=Front -copies=2 -duplex=2 -pages=1-3. An empty queue name omits
     * -printername and copies of 0 or less omit -copies. Duplex is always passed as 2 or 1, and an
     * empty page range or "none" omits -pages.
     */
    public static int printWithOption(String printQueueName,int copies, boolean color, String pages, boolean duplex, String fullFileName){
        int result = -1;
        try{
            
        String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
        List<String> cmd = new ArrayList<>();
        cmd.add(currentHomeDir +"\\bin\\sendPDFtoPrinter.exe");
        cmd.add("-file=" + fullFileName);
        if (!StrUtil.isEmpty(printQueueName))  cmd.add("-printername=" + printQueueName);            
                    if (copies > 0) {
                        cmd.add("-copies=" +copies);
                    }
                        if (duplex){
                            cmd.add("-duplex=2");
                        } else{
                         cmd.add("-duplex=1");   
                        }
        if (!StrUtil.isEmpty(pages) && !"none".equalsIgnoreCase(pages)) cmd.add("-pages=" + pages);
        // Passing a list keeps each option a separate argument, unlike the single string given to
        // runPDFCommand.
        result = runCommand(cmd.toArray(new String[0]));
        if (result != 0){
         if (log.isDebugEnabled() ){
                     log.debug("Unable to send a pdf to print with option: "+result);
                 }  
        }

        }catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }
        return result;
    }

    /**
     * Runs one command string through Runtime.exec, which splits it on whitespace, so a path
     * containing spaces becomes several arguments. It waits for the process, then reads stderr and
     * logs each line at error level. It returns the exit code, or -1 if interrupted while waiting.
     */
    public static int runPDFCommand(String command)
            throws IOException {
        int returnValue = -1;

        try {

            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();

            InputStream stderr = process.getErrorStream();
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                log.error("<ERROR> " + line);
            }
            returnValue = process.exitValue();
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exceptoin when executing cmd: " + e.getMessage());
            }

        }
        return returnValue;
    }

}
