/*
 * Takes uploaded print files, sends them to Windows print queues and links each one to the
 * print-job record the spooler creates. Image and text files are turned into PDF with iText,
 * office documents are converted or printed through external tools, and PDFs go through Java Print
 * Service or an external PDF print tool. After a send, getPrintedPrintJob polls the print-job
 * table for a record whose title matches; user, title, price and a "-CD" marker are then written
 * onto it, and convertSpooltoPDF renders its spool file to PDF. Files follow two naming rules:
 * "<cloud id>_<name>" in the upload directory and "PTJ<print job key>_<name>" in the jobs
 * directory. For held printing, updateSecureUser rewrites the spool file's PJL or XML per vendor
 * code; most public methods are synchronized on the one shared instance.
 */
package com.zalberia.netzcoreprint;

import com.valvizo.connector.client.eprintit.data.PrintJobWatcher;
import com.valvizo.databean.CloudPrintJobDataBean;
import com.valvizo.databean.ValviZoUserDataBean;
import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.databean.PrintQueueDataBean;
import com.valvizo.databean.PrintServerDataBean;
import com.valvizo.databean.ZPayDeviceDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.DequeueJobsContext;
import com.valvizo.extended.ListStringData;
import com.valvizo.extended.Price;
import com.valvizo.pricing.PriceSheetManager;
import com.valvizo.printing.PrintJobManager;
import com.valvizo.security.crypto.RC4;
import com.valvizo.service.ReplacingInputStream;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.CloudPrintJobStatus;
import com.valvizo.types.DequeueActionType;
import com.valvizo.util.FileUtil;
import com.valvizo.util.StrUtil;
import com.valvizo.value.Account;
import com.valvizo.value.CloudPrintJob;
import com.valvizo.value.ValviZoUser;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.valvizo.value.ZPayDevice;
import com.branevia.cloudprinting.NetPrintRequest;
import com.branevia.cloudprinting.NetPrintResponse;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all cloud printing processing
 *
 *
 */
public class PrintFile {

    private static final Logger log = LoggerFactory.getLogger(PrintFile.class);
    /**
     * Upload directory prefix as it appears inside spool data; at runtime the separators are
     * single backslashes. The spool rewriters search for these bytes and replace them with
     * nothing, so any path the spooler embedded shows only the file name.
     */
    private static final String BASE_FILE_DIR = "C:\\CloudPrinting\\UploadedFiles\\";
    /**
     * 60 * 1000 = 60000 ms; olderThanFiveMinutes multiplies this by its minute count to get the
     * age limit in milliseconds.
     */
    private static final int millisInMinute = 60 * 1000;
    /**
     * Lazily created shared instance; because most public methods are synchronized, callers that
     * go through this one object run those methods one at a time.
     */
    private static PrintFile instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public final static PrintFile getInstance() {
        if (instance == null) {
            instance = new PrintFile();
        }
        return instance;
    }

    /**
     * Private so the only way to get an object is getInstance.
     */
    private PrintFile() {

    }//the end of constructor

    /**
     * print out the file on the default printer
     * @param fileName
     */
    public void sendJobToPrinter(String fileName) {
        // Prints the file once on the default service, waits for that job, then sends a second job
        // holding only a form feed so the sheet is ejected. Any failure, including a null default
        // service when no printer is installed, is caught and logged; the caller gets no result.
        try {
            String defaultPrinter = PrintServiceLookup.lookupDefaultPrintService().getName();
            System.out.println("Default printer: " + defaultPrinter);

            // The service is looked up a second time here; it is this object, not the name logged
            // above, that both jobs are created on.
            PrintService service = PrintServiceLookup.lookupDefaultPrintService();

            try (InputStream is = new FileInputStream(new File(fileName))) {
                PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                // One copy is requested explicitly; the form-feed job below passes null attributes
                // and gets the service defaults.
                pras.add(new Copies(1));

                // AUTOSENSE lets the service work out the data format from the bytes; if the
                // service cannot take the file, print throws and the outer catch logs it.
                DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
                Doc doc = new SimpleDoc(is, flavor, null);
                DocPrintJob job = service.createPrintJob();
                // The watcher wraps the job before print is called and waitForDone comes after it,
                // so the form-feed job is only created once that wait returns.
                PrintJobWatcher pjw = new PrintJobWatcher(job);
                job.print(doc, pras);
                pjw.waitForDone();

                // now eject the printed paper
                try (InputStream ff = new ByteArrayInputStream("\f".getBytes())) {
                    // The form-feed document uses the same AUTOSENSE flavor as the file, and its
                    // stream is closed by try-with-resources after its own wait.
                    Doc docff = new SimpleDoc(ff, flavor, null);
                    DocPrintJob jobff = service.createPrintJob();

                    pjw = new PrintJobWatcher(jobff);
                    jobff.print(docff, null);
                    pjw.waitForDone();
                }
            }
        } catch (Exception ex) {
            // Errors are only logged with the file name; nothing is rethrown.
            log.error("Error sending job to printer for file: " + fileName, ex);
        }
    }//the end of sendJobToPrinter method

    /**
     * Routes one uploaded file to a printing path by extension, then for net prints looks up the
     * resulting print-job record. A missing file returns an empty response. An unsupported type
     * deletes the file and returns status 1. Every other path ends with status 0, even when
     * sending or lookup threw. printWithOption and its result code are copied into the response.
     */
    public NetPrintResponse sendJobToPrint(NetPrintRequest netPrintRequest) {
        String fileName = netPrintRequest.getFileName();
        String fullFileName = netPrintRequest.getFullFileName();
        boolean printWithOption = false;
        // Stays -1 when option printing is not tried; otherwise it holds the PDF tool's exit code,
        // 1990 when the tool is absent, or -1 when that call failed.
        int printWithOptionResult = -1;
        NetPrintResponse netPrintResponse = new NetPrintResponse();
        File fileToProcess = new File(fullFileName);
        // The response returned here has had no message, status or job set.
        if (!fileToProcess.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("sendJobToPrint: File " + fileName + " is not found");
            }
            return netPrintResponse;
        }
        if (log.isDebugEnabled()) {
            log.debug("Starts: Sending " + fileName + " to the printer for " + netPrintRequest.getPrintName());
        }

        //now find the PrintJob that was just sent to the spooler
        PrintJob processedPrintJob = null;
        //get the proper printer
        try {

            // The only rule that turns option printing on is a black-and-white request; color
            // requests keep it off.
            if (!printWithOption) {
                //BW jobs are printed with options
                if (!netPrintRequest.isColor()) {
                    printWithOption = true;
                }
            }

            // Find our print Server
            PrintServerDataBean printServerDataBean = new PrintServerDataBean();
            // The first print server in the list is taken. An empty list throws, which the catch
            // below swallows, and the method then reports success with no job.
            PrintServer printServer = printServerDataBean.getAllPrintServers().get(0);
            PrintQueue printQueue = null;
            PrintQueueDataBean printQueueDataBean = new PrintQueueDataBean();
            // The queue record is chosen by the name of the first installed print service, so job
            // lookup below searches that queue.
            PrintService[] pservices = PrintServiceLookup.lookupPrintServices(null, null);
            printQueue = printQueueDataBean.getPrintQueue(printServer.getKey(), pservices[0].getName());
            // The extension test lower-cases the name, so ".PDF" and ".Txt" also take the PDF
            // path.
            if (netPrintRequest.getFileName().toLowerCase().endsWith(".pdf") || netPrintRequest.getFileName().toLowerCase().endsWith(".txt")) {
                // For the reserved site code: a black-and-white request goes to the PDF tool,
                // page-level color detection sends the file to the helper jar, and otherwise Java
                // Print Service is used with the request's printer name and copy count.
                if (netPrintRequest.getSiteCode() != null && "chromebook".equalsIgnoreCase(netPrintRequest.getSiteCode())) {
                    if (log.isDebugEnabled()) {
                        log.debug("sendJobToPrint: Processing jobs from ChromeBook");
                    }
                    if (printWithOption) {
                        printWithOptionResult = printWithOption(netPrintRequest);
                    } else if (SystemProperties.getInstance().isPageLevelColorDetectionActive()) {
                        directPrint(netPrintRequest.getFullFileName());
                    } else {
                        javaPrint(netPrintRequest);
                    }
                } else {//endif siteCode is chromebook
                    if (log.isDebugEnabled()) {
                        log.debug("sendJobToPrint: about to send jobs for printing");
                    }
                    // For other sites, option printing and page-level color detection both call
                    // the PDF tool with the queue found from the site code. The plain case calls
                    // pdfToPrinter with no site code, so that tool prints to its default printer
                    // with only the page range.
                    if (printWithOption) {
                        if (log.isDebugEnabled()) {
                            log.debug("sendJobToPrint: Sending to print with PrintOption");
                        }
                        printWithOptionResult = printWithOption(netPrintRequest);
                    } else if (SystemProperties.getInstance().isPageLevelColorDetectionActive()) {
                        if (log.isDebugEnabled()) {
                            log.debug("sendJobToPrint: Sending to print with PrintOption");
                        }
                        printWithOptionResult = printWithOption(netPrintRequest);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("sendJobToPrint: Sending to job for BW simple PDF printing");
                        }
                        PrintFile.getInstance().pdfToPrinter(netPrintRequest.getFullFileName(), null, netPrintRequest.getPages());
                    }

                }
            } else if (fileName.toLowerCase().endsWith(".docx") || fileName.toLowerCase().endsWith(".xlsx") || fileName.toLowerCase().endsWith(".pptx")
                    || fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".ppt")) {
                //office documents are sent to print with the direct_print utility
                if (log.isDebugEnabled()) {
                    log.debug("sendJobToPrint: Sending " + fileName + " to job for Direct Printing");
                }
                // Office files go to the helper jar; its exit code is only logged, so the response
                // here still reports success.
                directPrint(fullFileName);
            } else {
                // Unsupported types are removed from the upload area before the response is
                // returned, so a retry needs a new upload.
                Path path = Paths.get(fullFileName);
                deleteFileWithRetry(path.toFile());
                netPrintResponse.setMessage("Unsupported file type.");
                netPrintResponse.setStatus(1);
                if (log.isDebugEnabled()) {
                    log.debug("Ends: Sending " + fileName + " to the printer for " + netPrintRequest.getPrintName() + ": Unsupported file type");
                }
                return netPrintResponse;
            }
            log.debug("Calling getPrintedJob");
            //the job is known by its title "<cloud job id>_.pdf", so a net print (id 0) can only match a file named 0_.pdf
            if ("0_.pdf".equals(fileName)) {
                // getPrintedJob blocks here for up to 180 polls two seconds apart, about six
                // minutes, when no matching record shows up.
                processedPrintJob = getPrintedJob(netPrintRequest, printServer.getKey(), printQueue.getQueueNo(), 0);
            }

            if (processedPrintJob != null) {
                if (log.isDebugEnabled()) {
                    log.debug("sendJobToPrint: Received Print Job info. Print Job key is: " + processedPrintJob.getKey());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("sendJobToPrint: did not receive Print Job info after sending the job");
                }
            }
        } catch (Exception ex) {
            // Any failure above is logged only at debug level, and the method falls through to the
            // success response below.
            if (log.isDebugEnabled()) {
                log.debug("Exception while sending print job to a printer: " + ex.getMessage());
            }
        }
        // Status 0 is set here on every path that got past the file and type checks;
        // processedPrintJob is null when no record was matched or the lookup was skipped.
        netPrintResponse.setMessage("Processed the upload");
        netPrintResponse.setStatus(0);
        netPrintResponse.setPrintJob(processedPrintJob);
        netPrintResponse.setPrintedWithOption(printWithOption);
        netPrintResponse.setPrintedWithOptionResult(printWithOptionResult);
        netPrintResponse.setColor(netPrintRequest.isColor());
        return netPrintResponse;
    }

    /**
     * Works out the target queue name from the site code and calls the six-argument
     * printWithOption. Any lookup failure leaves the name null, so the PDF tool runs without a
     * printer argument.
     */
    private int printWithOption(NetPrintRequest netPrintRequest) {
        int result = -1;
        try {
            String printQueueName = null;
            try {

                // An empty site code skips the lookup and leaves the queue name null.
                if (!StrUtil.isEmpty(netPrintRequest.getSiteCode())) {
                    //get Name of the printer queue based on the Site Code
                    ZPayDeviceDataBean zPayDeviceDataBean = new ZPayDeviceDataBean();
                    PrintQueue printQueue = null;
                    ZPayDevice zPayDevice = zPayDeviceDataBean.getZPayDeviceByName(netPrintRequest.getSiteCode());

                    // This check only logs. A null device still reaches the queue lookup below,
                    // where it throws; the inner catch handles that and the name stays null.
                    if (zPayDevice == null || zPayDevice.getMobileServiceQueueNo() < 10) {
                        if (log.isDebugEnabled()) {
                            log.debug("Mobile Print Queue is not set for SiteCode: " + netPrintRequest.getSiteCode());
                        }
                    }

                    PrintServer printServer = null;
                    PrintServerDataBean printServerDataBean = new PrintServerDataBean();
                    // As in sendJobToPrint, the first print server is used, and an empty list
                    // throws into the inner catch.
                    printServer = printServerDataBean.getAllPrintServers().get(0);
                    PrintQueueDataBean printQueueDataBean = new PrintQueueDataBean();
                    if (printServer != null && printServer.getKey() > -1) {
                        printQueue = printQueueDataBean.getPrintQueue(printServer.getKey(), zPayDevice.getMobileServiceQueueNo());
                    }
                    // A queue with an empty name is treated the same as no queue.
                    if (printQueue != null && !StrUtil.isEmpty(printQueue.getQueueName())) {
                        printQueueName = printQueue.getQueueName();
                    }
                }
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception while trying to get the Print Queue Name: " + ex.toString());
                }
            }
            // This call sits outside the inner try, so printing still happens after a failed queue
            // lookup.
            result = printWithOption(printQueueName, netPrintRequest.getCopies(), netPrintRequest.isColor(), netPrintRequest.getPages(), netPrintRequest.isDuplex(), netPrintRequest.getFullFileName());
        } catch (Exception exPrintWithOption) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while printing with options: " + exPrintWithOption.getMessage());
            }
        }
        return result;
    }

    /**
     * Prints the PDF with PDFtoPrinter; returns 1990 if PDFtoPrinter is not installed
     */
    public synchronized int printWithOption(String printQueueName, int copies, boolean color, String pages, boolean duplex, String fullFileName) {
        // Return codes: the tool's exit code, 1990 when the tool file is missing, or -1 when
        // building or running the command threw.
        int result = -1;
        try {

            // The tool is only run if its file exists at this fixed location.
            String pdfToPrinterFileName = "C:\\GS4\\bin\\PDFtoPrinter.exe";
            File pdfToPrinterFile = new File(pdfToPrinterFileName);
            if (pdfToPrinterFile.exists()) {
                // Argument order is tool, file, optional queue, optional copies, optional pages.
                // Example: queue Q, 2 copies and pages "1-3" give [tool, file, Q, "copies=2",
                // "pages=1-3"].
                List<String> cmd = new ArrayList<>();
                cmd.add(pdfToPrinterFileName);
                cmd.add(fullFileName);
                if (printQueueName != null) {
                    cmd.add(printQueueName);
                }
                //specify the number of copies
                if (copies > 1) {
                    // A count of 1 or less adds nothing, so the tool's own default of one copy
                    // applies.
                    cmd.add("copies=" + copies);
                }

                // "none" in any case is treated like an empty range, so the whole document prints.
                if (!StrUtil.isEmpty(pages) && !"none".equalsIgnoreCase(pages)) {
                    cmd.add("pages=" + pages);
                }
                // The array overload passes each element as one argument, so a file path with
                // spaces stays whole.
                result = runCommand(cmd.toArray(new String[0]));

                if (result != 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to send a pdf to print with option: " + result);
                    }
                }
            } else {
                // 1990 is this class's marker for a missing tool; the request-based
                // printWithOption passes it back to sendJobToPrint unchanged.
                result = 1990;
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }
        return result;
    }

    /**
     * Unpacks the request into the four-argument javaPrint; that method catches its own errors, so
     * this catch only sees failures while reading the request.
     */
    private void javaPrint(NetPrintRequest netPrintRequest) {
        try {
            javaPrint(netPrintRequest.getFileName(), netPrintRequest.getFullFileName(), netPrintRequest.getPrinterName(), netPrintRequest.getCopies());
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to set number of copies");
            }
        }
    }

    /**
     * Prints the file through Java Print Service on the named printer. A name that matches no
     * service falls back to index 0; no services at all makes the indexing throw into the catch.
     */
    public synchronized void javaPrint(String fileName, String fullFileName, String printerName, int copies) {
        // try-with-resources closes the file only after print returns, so the service reads from
        // an open stream.
        try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            // Only services that accept AUTOSENSE data are listed, and the same attribute set is
            // later filled with job name and copies.
            PrintService[] pservices = PrintServiceLookup.lookupPrintServices(flavor, aset);
            int printnbr = 0;
            // With no printer name, index 0 is used.
            if (!StrUtil.isEmpty(printerName)) {
                printnbr = getPrinterNumber(printerName, pservices);
            }
            //otherwise send it to default printer which is the printer index 0
            DocPrintJob pj = pservices[printnbr].createPrintJob();
            // This check only logs; a null job would still fail at the print call.
            if (pj != null && pj.getPrintService() != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Print Service name is " + pj.getPrintService().getName());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to find a Print Service.");
                }
            }
            Doc doc = new SimpleDoc(fileInputStream, flavor, null);
            // The request's file name becomes the spooler job name.
            aset.add(new JobName(fileName, null));
            // The Copies attribute rejects values below 1 with IllegalArgumentException, which the
            // catch logs, and nothing is printed.
            aset.add(new Copies(copies));
            //sends the job directly to the queue
            pj.print(doc, aset);
        } catch (Exception ex) {
            log.error("Error during java print operation for file: " + fullFileName, ex);
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }
    }//the end of javaPrint method

    /**
     * Sets the default printer for windows to the printer passed
     *
     * @param printerName
     * @return
     */
    public static boolean setDefaultPrinter(String printerName) {
        // Builds a Windows management command that sets the named printer as the default; the name
        // goes inside single quotes in the where clause.
        String[] defaultPrinterSetter = {"wmic", "printer", "where", "name='" + printerName + "'", "call", "setdefaultprinter"};
        try {
            // exec starts the command without waiting for it, so true only means the process was
            // launched, not that the default changed.
            Runtime.getRuntime().exec(defaultPrinterSetter);
        } catch (Exception e) {
            e.printStackTrace();
            // false only when the process could not be started.
            return false;
        }
        return true;
    }//setDefaultPrinter

    /**
     * Sets a fixed queue as the Windows default, then asks the desktop shell to print the file.
     * Result codes: 0 printed, 1 both print attempts failed, 1000 the default printer command
     * could not be launched, in which case nothing is printed.
     */
    public synchronized int desktopPrinting(String fullFileName) {
        int result = 1000;
        Desktop desktop = null;
        try {
            if (setDefaultPrinter("KM_002")) {
                // Both branches make the same print call and only their logging differs. Where the
                // desktop is not supported, getDesktop throws, so that case ends in the catch
                // below.
                if (Desktop.isDesktopSupported()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Desktop printing is supported");
                    }
                    desktop = Desktop.getDesktop();
                    desktop.print(new File(fullFileName));
                    result = 0;
                } else {
                    desktop = Desktop.getDesktop();
                    desktop.print(new File(fullFileName));
                    if (log.isDebugEnabled()) {
                        log.debug("Desktop printing is not supported");
                    }
                    result = 0;
                }
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when Desktop.Printing: " + ex.toString());
            }
            try {
                // A single retry of the same print; if it also throws, the result becomes 1.
                desktop = Desktop.getDesktop();
                desktop.print(new File(fullFileName));
                result = 0;
            } catch (Exception ex2) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception-Two when Desktop.Printing: " + ex.toString());
                }
                result = 1;
            }
        }
        return result;
    }//the end of desktopPrinting method

    /**
     * Prints by running the helper jar on the bundled Java runtime; the exit code is only logged,
     * so callers can't tell whether it printed.
     */
    public synchronized void directPrint(String fullFileName) {
        try {
            // Each argument is its own array element, so the file path is passed whole even with
            // spaces.
            String[] cmd = {"C://GS4//jre//bin//java", "-jar", "C://GS4//lib//direct_print-1.0.jar", fullFileName};
            int result = runCommand(cmd);
            if (log.isDebugEnabled()) {
                log.debug("Direct Print Result for file is " + result);
            }
        } catch (Exception printExc) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while trying send job directly to a default printer: " + printExc.getMessage());
            }
        }
    }//the directPrint method

    /**
     * Finds the spooler record for a request, then completes it: user info, duplex, color counts,
     * price and a user-name override, saved twice. Returns null when nothing matches. On an
     * exception it returns whatever the variable held at that point, which can be a found but
     * unpriced job.
     */
    public synchronized PrintJob getPrintedJob(NetPrintRequest netPrintRequest, int printServerKey, int queueNo, int cloudJobID) {
        PrintJob printedJob = null;
        try {
            log.debug("CloudPrint Request for FileName:" + netPrintRequest.getFileName().replace(".pdf", "") + "|Color:" + netPrintRequest.isColor() + "|Duplex:" + netPrintRequest.isDuplex());
            // The poll matches titles "<cloudJobID>_.pdf" or titles ending in "_<cloudJobID>";
            // sendJobToPrint passes 0 here.
            printedJob = getPrintedPrintJob(netPrintRequest.getFileName(), netPrintRequest.getFullFileName(), printServerKey, queueNo, cloudJobID);
            if (printedJob != null) {
                log.debug("Found Printed Job: " + printedJob.getKey() + "|FileName:" + printedJob.getDocumentTitle() + "|CloudPrintJob:" + cloudJobID);
                // The request's file name, pages and cloud id are written onto the record, and the
                // title is set by the site-code rule in updatePrintJobUserInfo.
                printedJob = updatePrintJobUserInfo(printedJob, netPrintRequest.getSiteCode(), netPrintRequest.getPrintName(), netPrintRequest.getPassCode(), netPrintRequest.getFileName(), netPrintRequest.getPages(), cloudJobID);
                if (printedJob != null) {
                    printedJob.setDuplex(netPrintRequest.isDuplex());
                    // A color request with at least one detected color page bills every page as
                    // color: 10 total pages with 2 color pages become 10 color pages. A color
                    // request with 0 color pages keeps the count as detected. A black-and-white
                    // request forces 0 color pages.
                    if (netPrintRequest.isColor()) {
                        if (printedJob.getColorPages() >= 1) {
                            printedJob.setColor(true);
                            printedJob.setColorPages(printedJob.getTotalPages());
                        }
                    }
                    else {
                        printedJob.setColorPages(0);
                        printedJob.setColor(false);                    
                    }
                    // Saved before pricing; the saved job's server key and queue number then
                    // select the queue whose price sheet is used.
                    printedJob = new PrintJobDataBean().persist(printedJob);
                    PrintQueue printQueue = new PrintQueueDataBean().getPrintQueue(printedJob.getPrintServerKey(), printedJob.getQueueNo());
                    PriceSheetManager priceSheetManager = new PriceSheetManager();
                    log.debug("Calculating price for PrintJobID:" + printedJob.getKey() + "|CloudPrintJobID:" + cloudJobID
                            + "|Total Pages:" + printedJob.getTotalPages() + "|ColorPages:" + printedJob.getColorPages()
                            + "|Color:" + printedJob.isColor() + "|Duplex:" + printedJob.isDuplex() + "|Pages:" + printedJob.getPages());
                    // The total cost is computed from the queue's price sheet and the job's
                    // current page, color and duplex values.
                    Price totalCost = priceSheetManager.computeTotalCost(printQueue.getPriceSheetID(), printedJob);
                    printedJob.setTotalCost(totalCost);
                    // If the stored user name still differs from the requested print name, the
                    // request wins and the notify name follows it.
                    if (!printedJob.getUserName().equals(netPrintRequest.getPrintName())) {
                        log.debug("PrintedJob printName " + printedJob.getUserName() + " didn't match requested PrintName " + netPrintRequest.getPrintName() + "; updating...");
                        printedJob.setUserName(netPrintRequest.getPrintName());
                        printedJob.setNotifyName(netPrintRequest.getPrintName());
                        if (!StrUtil.isEmpty(netPrintRequest.getPassCode())) {
                            // The pass code is stored RC4-encoded with the configured key, the
                            // same encoding updatePrintJobUserInfo uses.
                            printedJob.setPasswd(RC4.encode(netPrintRequest.getPassCode(), SystemProperties.getInstance().getSm7EncryptionKey()));
                        }
                    }
                    // The second save stores the cost and any user-name override; the check after
                    // it only logs.
                    printedJob = new PrintJobDataBean().persist(printedJob);
                    if (!printedJob.getUserName().equals(netPrintRequest.getPrintName())) {
                        log.debug("After saving, PrintedJob printName " + printedJob.getUserName() + " didn't match requested PrintName " + netPrintRequest.getPrintName() + ".");
                    }
                }
            } else {
                log.debug("There is no Printed Job for CloudPrintJob:" + cloudJobID + "|PrintName:" + netPrintRequest.getPrintName());
            }
        } catch (Exception exPrintedJob) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while getting the printed job: " + exPrintedJob.getMessage());
            }
        }

        return printedJob;
    }

    /**
     *
     * @param siteCode "chromebook" for ChromeBook jobs
     */
    public synchronized PrintJob updatePrintJobUserInfo(PrintJob printedJob, String siteCode, String printName, String passCode, String fileName, String pageRage, int cloudPrintJobID) {
        // Stamps title, site code, page range, user, notify name, claimed-by and reference number
        // onto a print job and saves it. The title rule: the reserved site code strips ".pdf"
        // ("report.pdf" becomes "report"); cloud-printing mode appends "-CD" ("report.pdf-CD");
        // otherwise the name is used as given. Exceptions are swallowed and the job is returned as
        // it stands, saved or not.
        try {

            log.debug("updatePrintJobUserInfo: PrintName:" + printName + "|FileName:" + fileName.replace(".pdf", "") + "|PrintJobID:" + printedJob.getKey());
            PrintJobDataBean printJobDataBean = new PrintJobDataBean();
            ValviZoUserDataBean valviZoUserDataBean = new ValviZoUserDataBean();
            ValviZoUser valviZoUser = null;
            if (siteCode != null && "chromebook".equalsIgnoreCase(siteCode)) {
                printedJob.setDocumentTitle(fileName.replace(".pdf", ""));
            } else if (SystemProperties.getInstance().isCloudPrinting()) {
                printedJob.setDocumentTitle(fileName + "-CD");
            } else {
                printedJob.setDocumentTitle(fileName);
            }
            // Site code and page range are set before the user lookup, so they are stored in both
            // branches below.
            printedJob.setSiteCode(siteCode);
            printedJob.setPageRange(pageRage);
            // With a pass code, the user must match on account ID and the RC4-encoded password;
            // without one, the account ID alone is enough.
            if (!StrUtil.isEmpty(passCode)) {
                valviZoUser = valviZoUserDataBean.getUserByAccountIDAndPassword(printName, RC4.encode(passCode, SystemProperties.getInstance().getSm7EncryptionKey()));
            } else {
                valviZoUser = valviZoUserDataBean.getUserByAccountID(printName);
            }
            // Both branches set user name, notify name, claimed-by-system and the reference
            // number; only a found user also sets the user-account field. A pass code is stored
            // encoded either way.
            if (valviZoUser != null) {
                printedJob.setNotifyName(printName);
                printedJob.setUserName(printName);
                printedJob.setValviZoUsername(printName);
                if (!StrUtil.isEmpty(passCode)) {
                    printedJob.setPasswd(RC4.encode(passCode, SystemProperties.getInstance().getSm7EncryptionKey()));
                }
                printedJob.setClaimedByUser(ClaimedByUserType.ClaimedBySystem);
                // The reference number is the cloud print job id as text, which ties this print
                // job back to its cloud job.
                printedJob.setRefNo(Integer.toString(cloudPrintJobID));
                printedJob = printJobDataBean.persist(printedJob);
            } else {
                if (!StrUtil.isEmpty(passCode)) {
                    printedJob.setPasswd(RC4.encode(passCode, SystemProperties.getInstance().getSm7EncryptionKey()));
                }
                printedJob.setUserName(printName);
                printedJob.setNotifyName(printName);
                printedJob.setClaimedByUser(ClaimedByUserType.ClaimedBySystem);
                printedJob.setRefNo(Integer.toString(cloudPrintJobID));
                printedJob = printJobDataBean.persist(printedJob);
            }

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.toString());
            }
        }
        // This check only logs; a case-insensitive match between the print name and the stored
        // user name counts as updated.
        if (StrUtil.isEmpty(printName) || StrUtil.isEmpty(printedJob.getUserName()) || !printName.equalsIgnoreCase(printedJob.getUserName())) {
            log.debug("NotUpdatedPrintJobUserInfo UserName: " + printedJob.getUserName());
        } else {
            log.debug("UpdatedPrintJobUserInfo UserName: " + printedJob.getUserName() + " for PrintJobID:" + printedJob.getKey());
        }
        return printedJob;
    }//the end of updatePrintJobUserInfo

    /**
     * Returns the index of the first service whose name equals printerName, ignoring case, or 0
     * when none does, so an unknown name prints on the first listed service.
     */
    private int getPrinterNumber(String printerName, PrintService[] pservices) {
        int printerNum = -1;
        boolean found = false;
        int counter = 0;
        // The loop stops at the first match, so with duplicate names the lower index wins.
        while (!found && counter < pservices.length) {
            PrintService ps = pservices[counter];
            if (ps.getName().equalsIgnoreCase(printerName)) {
                printerNum = counter;
                found = true;
            }
            counter++;
        }
        if (printerNum > -1) {
            return printerNum;
        } else {
            return 0;
        }
    }//the end of getPrinterNumber method

    private boolean matchingFile(String titleOne, String titleTwo) {
        boolean matching = false;

        return matching;
    }//the matchingFile boolean test

    /**
     * Associates the print job with the specified user name in the data store
     */
    private int updateUser(String jobName, String userName, String loginName, String machineIP, String machineName) {
        // Looks up an unclaimed cloud print job by login, machine and job name, and ties it to
        // userName. An existing account claims it through claimJobs; otherwise the name is written
        // straight onto the job. Returns the job key, or 0 when nothing was found or a step
        // failed.
        PrintJobDataBean printJobDataBean = new PrintJobDataBean();
        ListStringData listStringData = null;
        if (log.isDebugEnabled()) {
            log.debug("Start updating the PrintJob with the UserName " + userName + " provided.");
        }

        int jobID = 0;
        PrintJob printJob = null;

        try {
            listStringData = printJobDataBean.getUnclaimedCloudPrintJobKeyList(loginName, machineIP, machineName, jobName);
            if (log.isDebugEnabled()) {
                log.debug("The JobListing Data: " + listStringData.toString());
            }
            // The whole key-list text is parsed as one integer, so only a single key parses; any
            // other text throws and the inner catch logs it with jobID left at 0.
            if (listStringData != null && !StrUtil.isEmpty(listStringData.toString())) {
                try {
                    printJob = printJobDataBean.getPrintJob(Integer.parseInt(listStringData.toString()));
                    if (printJob != null && printJob.getNotifyName() != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Found a PrintJob with JobID of " + printJob.getKey());
                        }
                        ValviZoUserDataBean valviZoUserDataBean = new ValviZoUserDataBean();
                        ValviZoUser valviZoUser = null;
                        try {
                            valviZoUser = valviZoUserDataBean.getUserByAccountID(userName);
                            if (valviZoUser != null) {
                                // The claim uses the account's ID and the full key list.
                                printJobDataBean.claimJobs(valviZoUser.getAccountID(),
                                        listStringData, ClaimedByUserType.ClaimedBySystem);
                            } else {
                                //associate the Print Job with the PrintName even though there is no user account yet
                                printJob.setUserName(userName);
                                // Notify name follows the user name so notices go to the same
                                // print name.
                                printJob.setNotifyName(userName);
                                printJob.setClaimedByUser(ClaimedByUserType.ClaimedBySystem);
                                printJob = printJobDataBean.persist(printJob);
                            }
                        } catch (Exception exGPUser) {
                            if (log.isDebugEnabled()) {
                                log.debug("Exception while trying to get ValviZo User: " + exGPUser.getMessage());
                            }
                        }
                        // The key is taken even when the user lookup threw, as long as the job
                        // itself was found.
                        jobID = printJob.getKey();
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Unable to find a PrintJob for JobName " + jobName + " provided for " + userName);
                        }
                    }

                    if (log.isDebugEnabled()) {
                        if (jobID > 0) {
                            log.debug("Completed updating the PrintJob with the UserName " + userName + " provided for JobID: " + jobID);
                        } else {
                            log.debug("Unable to update the PrintJob with the UserName " + userName + " provided.");
                        }
                    }

                } catch (Exception exe) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exception: " + exe.getMessage());
                    }
                }

            }//the enof if check for not null job listing

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.getMessage());
            }
        }
        return jobID;
    }//the end of updateUser method

    /**
     * Splits the command on runs of whitespace and calls the array form: "a  b c" becomes
     * ["a","b","c"]. An argument that itself contains spaces therefore can't be passed this way.
     */
    public int runCommand(String command) throws IOException {
        //split on whitespace as exec(String) does
        return runCommand(command.trim().split("\\s+"));
    }

    /**
     * Runs the command, logs each line of its error stream at error level, waits for it to exit
     * and returns the exit code. It returns -1 if the wait is interrupted; an IOException from
     * starting the process goes to the caller.
     */
    private int runCommand(String[] command) throws IOException {
        int returnValue = -1;
        try {
            //the output is dropped and the error stream read while the command runs, so neither pipe fills up
            Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

            // log the command's error stream
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(process.getErrorStream()));
            String line = null;
            // The error stream is read to its end before waitFor, so the wait only begins after
            // the process has closed that stream.
            while ((line = br.readLine()) != null) {
                log.error("<ERROR> " + line);
            }
            process.waitFor();
            // The exit code is the result; only an interrupted wait leaves -1.
            returnValue = process.exitValue();
        } catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Exceptoin when executing cmd: " + e.getMessage());
            }
        }
        return returnValue;
    }

    /**
     * Returns the first name in the directory that starts with the given prefix, or null when the
     * directory can't be listed or nothing matches.
     */
    public String getFileWithNameStartsWith(final String name, String dirName) {
        String pdfFileName = null;
        File dir = new File(dirName);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                return fileName.startsWith(name);
            }
        };

        String[] children = dir.list(filter);
        if (children != null && children.length > 0) {
            // File.list gives no fixed order, so with several matches which one is returned is not
            // defined.
            pdfFileName = children[0];
        }
        return pdfFileName;
    }

    /**
     * For image uploads, writes a PDF next to the image, deletes the image and points the request
     * at the PDF; other types return unchanged. A failed conversion throws before any field
     * changes, so the request keeps the image names.
     */
    public NetPrintRequest getPDFFileNameForImage(NetPrintRequest netPrintRequest) {
        try {
            String fullFileName = netPrintRequest.getFullFileName();
            Path path = Paths.get(fullFileName);
            String fileName = netPrintRequest.getFileName();
            // The extension test is case-insensitive, so ".JPG" and ".Png" count.
            if (fullFileName.toLowerCase().endsWith(".png") || fullFileName.toLowerCase().endsWith(".gif")
                    || fullFileName.toLowerCase().endsWith(".jpg") || fullFileName.toLowerCase().endsWith(".jpeg")
                    || fullFileName.toLowerCase().endsWith(".bmp")) {
                // Example: "…/12_photo.jpeg" becomes "…/12_photo.pdf"; only the text after the
                // last dot is replaced.
                String newFullFileName = fullFileName.substring(0, fullFileName.lastIndexOf(".")) + ".pdf";
                if (convertJPGToPDF(fullFileName, newFullFileName) != 0) {
                    throw new IOException("Unable to convert " + fullFileName + " into PDF");
                }
                // The image is deleted only after a successful conversion; if the delete throws,
                // the request keeps its old names while the PDF already exists.
                Files.delete(path);
                path = Paths.get(fullFileName);
                // The short file name gets the same extension swap as the full path.
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";
                netPrintRequest.setFileName(fileName);
                netPrintRequest.setFullFileName(newFullFileName);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to convert image file into PDF: " + ex.getMessage());
            }
        }

        return netPrintRequest;
    }//the end of getPDFFileNameForImage method

    /**
     * Same image-to-PDF step for a stored cloud job; the file sits in the upload directory as
     * "<key>_<fileName>". On success the stored record gets the PDF name and status NEW and is
     * saved.
     */
    public synchronized CloudPrintJob getPDFFileNameForImage(CloudPrintJob cloudPrintJob) {
        try {
            // The path is rebuilt from key and file name, e.g. key 12 and "photo.png" give
            // "12_photo.png" under the upload directory.
            String fullFileName = "C://CloudPrinting//UploadedFiles//" + Integer.toString(cloudPrintJob.getKey()) + "_" + cloudPrintJob.getFileName();
            Path path = Paths.get(fullFileName);
            String fileName = cloudPrintJob.getFileName();
            if (fullFileName.toLowerCase().endsWith(".png") || fullFileName.toLowerCase().endsWith(".gif")
                    || fullFileName.toLowerCase().endsWith(".jpg") || fullFileName.toLowerCase().endsWith(".jpeg")
                    || fullFileName.toLowerCase().endsWith(".bmp")) {
                String newFullFileName = fullFileName.substring(0, fullFileName.lastIndexOf(".")) + ".pdf";
                if (convertJPGToPDF(fullFileName, newFullFileName) != 0) {
                    throw new IOException("Unable to convert " + fullFileName + " into PDF");
                }
                Files.delete(path);
                path = Paths.get(fullFileName);
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";
                CloudPrintJobDataBean cloudPrintJobDataBean = new CloudPrintJobDataBean();
                // The stored record is reloaded first, so the new name and status are applied to
                // the current database row rather than to the caller's copy.
                cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
                cloudPrintJob.setFileName(fileName);
                cloudPrintJob.setStatus(CloudPrintJobStatus.NEW);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to convert image file into PDF: " + ex.getMessage());
            }
            // On failure the status is changed only on the returned object; nothing is saved here.
            cloudPrintJob.setStatus(CloudPrintJobStatus.REJECTED_EXCEPTION);
            cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
        }

        return cloudPrintJob;
    }//the end of getPDFFileNameForImage method

    /**
     * Writes the image onto one US Letter page; returns 0 on success and -1 on any exception.
     */
    private synchronized int convertJPGToPDF(String fullFileName, String newFullFileName) {
        int result = -1;
        try {

            Image image = Image.getInstance(fullFileName);
            // newPage is called before open, and the image is added after open.
            Document document = new Document(PageSize.LETTER);
            PdfWriter.getInstance(document, new FileOutputStream(newFullFileName));
            document.newPage();
            document.open();
            // Only images larger than 297 by 420 points are shrunk, keeping their aspect ratio:
            // 600x300 scales by min(297/600, 420/300) = 0.495 to 297x148.5. Smaller images keep
            // their natural size.
            if (image.getPlainWidth() > 297 || image.getPlainHeight() > 420) {
                image.scaleToFit(297, 420);
            }
            document.add(image);
            document.close();
            result = 0;
        } catch (Exception ex) {
            result = -1;
        }
        return result;
    }

    /**
     * Runs sendJobToPrint, then handleFileNameJob on the matched record. For office files that are
     * not single-copy color, the converted PDF is moved back to the upload directory, the first
     * job is discarded and the PDF is sent again. Returns the last response with its job replaced
     * by the handled record; exceptions leave whatever response was set.
     */
    public NetPrintResponse getPrintResponse(NetPrintRequest netPrintRequest) {
        NetPrintResponse netPrintResponse = null;
        try {
            String fileName = netPrintRequest.getFileName();

            if (log.isDebugEnabled()) {
                log.debug("File name " + fileName + " is about to be processed.");
            }

            // These extension checks are case-sensitive, unlike the lower-cased ones in
            // sendJobToPrint, so "X.DOCX" takes the plain path here.
            if (fileName.endsWith(".docx") || fileName.endsWith(".xlsx") || fileName.endsWith(".pptx")
                    || fileName.endsWith(".doc") || fileName.endsWith(".xls") || fileName.endsWith(".ppt")) {

                // Only the request's name becomes ".doc"; the file on disk keeps ".docx", which
                // handleFileNameJob covers by also trying the name plus "x".
                if (fileName.endsWith("docx")) {
                    fileName = fileName.replace(".docx", ".doc");
                    netPrintRequest.setFileName(fileName);
                }
                //process files that are normally sent via MS Office
                netPrintResponse = sendJobToPrint(netPrintRequest);
                //now find the PrintJob that was just sent to the spooler
                if (netPrintResponse != null & netPrintResponse.getPrintJob() != null) {
                    PrintJob printedPJ = null;
                    // A null result means spool conversion could not start, and the response then
                    // carries no job.
                    printedPJ = handleFileNameJob(netPrintResponse, netPrintRequest);
                    if (printedPJ == null) {
                        netPrintResponse.setPrintJob(printedPJ);
                        return netPrintResponse;
                    }

                    String docTitle = printedPJ.getDocumentTitle();
                    // Single-copy color jobs keep the printed record, and the "-CD" marker becomes
                    // ".pdf-CD": "report.doc-CD" becomes "report.doc.pdf-CD".
                    if (netPrintRequest.getCopies() == 1 && netPrintRequest.isColor()) {
                        docTitle = docTitle.replace("-CD", ".pdf-CD");
                        printedPJ.setDocumentTitle(docTitle);
                        printedPJ = new PrintJobDataBean().persist(printedPJ);
                        netPrintResponse.setPrintJob(printedPJ);
                    } else {
                        //now move the converted file back to the upload location and print it again
                        docTitle = docTitle.replace("-CD", ".pdf");
                        // This path is where convertSpooltoPDF writes for cloud id 0: title
                        // "report.doc-CD" gives docTitle "report.doc.pdf", the same
                        // "PTJ<key>_report.doc.pdf" file in the jobs directory.
                        Path processedFilePath = Paths.get("C://inetpub//wwwroot//Upload//Jobs\\PTJ" + printedPJ.getKey() + "_" + docTitle);
                        Path uploadedFilePath = Paths.get("C://CloudPrinting//UploadedFiles//" + docTitle);
                        // If the move fails, the first job is kept and returned as is.
                        boolean fileMoved = moveFileWithRetry(processedFilePath, uploadedFilePath);
                        if (fileMoved) {
                            netPrintRequest.setFileName(docTitle);
                            netPrintRequest.setFullFileName(uploadedFilePath.toString());
                            DequeueJobsContext jobsContainer = new DequeueJobsContext();
                            jobsContainer.addSettingForDequeuing(DequeueActionType.Discard);
                            jobsContainer.add(DequeueActionType.Discard, netPrintResponse.getPrintJob().getKey());
                            // The first print job is dequeued with the discard action so only the
                            // reprint of the converted PDF remains.
                            PrintJobManager.getInstance().dequeueAndArchiveJobs(jobsContainer, Account.NO_ACCOUNT_KEY, 1);

                            // The request now names a ".pdf" file, so this second send goes
                            // through the PDF branch of sendJobToPrint.
                            netPrintResponse = sendJobToPrint(netPrintRequest);
                            printedPJ = handleFileNameJob(netPrintResponse, netPrintRequest);
                        }
                        netPrintResponse.setPrintJob(printedPJ);
                    }
                } else {
                    log.debug("getPrintResponse: No proper response received");
                }
            } else {
                // Non-office files are sent once, and the matched job is run through
                // handleFileNameJob.
                netPrintResponse = sendJobToPrint(netPrintRequest);
                if (netPrintResponse != null && netPrintResponse.getPrintJob() != null) {
                    PrintJob newlySavedJob = handleFileNameJob(netPrintResponse, netPrintRequest);
                    netPrintResponse.setPrintJob(newlySavedJob);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("getPrintResponse: no response is found");
                    }
                }
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to get Print Response: " + ex.getMessage());
            }
        }
        return netPrintResponse;
    }//the end of getPrintResponse method

    /**
     * Works out the uploaded file's name from the job's title, then either moves an existing PDF
     * into the jobs directory or deletes the upload and renders the spool file to PDF. Returns the
     * job as updated by that step; if spool conversion could not start, that is null.
     */
    private PrintJob handleFileNameJob(NetPrintResponse printResponse, NetPrintRequest netPrintRequest) {
        PrintJob newlySavedJob = printResponse.getPrintJob();
        if (log.isDebugEnabled()) {
            log.debug("handleCloudPrintJob: starts handling newly saved job: " + newlySavedJob.getKey());
        }

        try {
            String fileName = newlySavedJob.getDocumentTitle();
            // The "-CD" marker and the upload directory prefix are stripped from the title:
            // "C:\…\UploadedFiles\report.pdf-CD" becomes "report.pdf".
            fileName = fileName.replace("-CD", "");
            fileName = fileName.replace("C:\\CloudPrinting\\UploadedFiles\\", "");
            // A title that starts with a fixed application-name prefix loses that prefix and gets
            // ".doc" appended, giving a name that matches the upload.
            if (fileName.startsWith("Microsoft Word")) {
                fileName = fileName.replace("Microsoft Word - ", "") + ".doc";
            }
            if (fileName.length() > 3) {
                // The extension runs from the last dot to the end; a name with no dot makes
                // substring throw, which the catch below logs.
                String fileExtension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                log.debug("File Extention is " + fileExtension);
                Path cloudPath = Paths.get("C://inetpub//wwwroot//Upload//Jobs\\PTJ" + newlySavedJob.getKey() + "_" + fileName);
                String fullFileName = "C://CloudPrinting//UploadedFiles//" + fileName;
                Path path = Paths.get(fullFileName);
                // Only a color, single-copy request with no page range counts as printed without
                // options.
                boolean printOption = true;
                if (netPrintRequest.isColor() && netPrintRequest.getCopies() == 1 && StrUtil.isEmpty(netPrintRequest.getPages())) {
                    printOption = false;
                }
                // For such PDFs the uploaded file itself becomes the job's PDF, so no spool
                // conversion is needed when it still exists.
                if (fileExtension.equalsIgnoreCase(".pdf") && !printOption) {
                    File pdfFile = new File(fullFileName);
                    if (pdfFile.exists()) {
                        if (log.isDebugEnabled()) {
                            log.debug("handleCloudPrintJob PDF: moving " + fileName + " to the Uploaded dir");
                        }

                        // The target follows the jobs-directory rule "PTJ<key>_<name>", the same
                        // name convertSpooltoPDF produces for cloud id 0.
                        moveFileWithRetry(path, cloudPath);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("handleCloudPrintJob PDF: about to convert spool file for file " + fileName + " into PDF");
                        }
                        newlySavedJob = convertSpooltoPDF(newlySavedJob, fileName, 0);
                    }
                } else {
                    // The upload is deleted before conversion; "report.doc" also tries
                    // "report.docx" because getPrintResponse renamed ".docx" requests to ".doc".
                    File toDelete = new File(fullFileName.replace("-CD", ""));
                    if (toDelete.exists()) {
                        deleteFileWithRetry(toDelete);
                    } else {
                        toDelete = new File(fullFileName + "x");
                        if (toDelete.exists()) {
                            path = Paths.get(fullFileName + "x");
                            deleteFileWithRetry(toDelete);
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("handleCloudPrintJob: about to convert spool file for file " + fileName + " into PDF");
                    }

                    // Every non-plain case is rebuilt from the spool file rather than from the
                    // upload.
                    newlySavedJob = convertSpooltoPDF(newlySavedJob, fileName, 0);
                }
            }
        } catch (Exception exCP) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while copying Cloud Printing Jobs");
            }
        }
        return newlySavedJob;
    }

    /**
     * This will move the file with 10 retry after 1 second for each max 10 sec
     *
     * @param fromPath
     * @param toPath
     */
    public synchronized boolean moveFileWithRetry(Path fromPath, Path toPath) {
        // Moves the file, then waits up to 10 seconds for the target to appear. Returns true only
        // if it exists then; a missing source or any exception gives false.
        boolean fileMoved = false;
        try {
            if (fromPath.toFile().exists()) {
                // Files.move without REPLACE_EXISTING throws when the target already exists; the
                // catch turns that into false.
                Files.move(fromPath, toPath);
                int count = 0;
                File toMove = toPath.toFile();
                while (!toMove.exists() && count < 10) {
                    count++;
                    Thread.sleep(1000);
                }

                if (toMove.exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug("moveFileWithRetry: moved file " + toMove.getName());
                    }
                    fileMoved = true;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("moveFileWithRetry: did not move file " + toMove.getName());
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("moveFileWithRetry: There is no file to move" + fromPath.toString());
                }
            }

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when moving files " + ex.getMessage());
            }
        }
        return fileMoved;
    }//the end of moveFileWithRety method

    /**
     * This will delete the file with 10 retry after 1 second for each max 10 sec
     *
     * @param toDelete
     *
     */
    public synchronized void deleteFileWithRetry(File toDelete) {
        // Deletes the file if present and logs whether it is gone; every exception is caught and
        // logged.
        try {
            if (toDelete.exists()) {
                int count = 0;
                Files.delete(toDelete.toPath());
                // Each extra try calls delete and then sleeps one second, for up to 10 tries.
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
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("deleteFileWithRetry: No file to be deleted" + toDelete.getName());
                }
            }

        } catch (Exception Ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: while trying to delete file " + toDelete.getName());
            }
        }
    }//the end of deleteFileWithRetry method

    /**
     * Renders the job's spool file to PDF with the external converter and marks the job title with
     * "-CD". Returns null when the spool file can't be opened for writing in time, the job
     * unmarked when the converter exits nonzero, and otherwise the saved, marked job.
     */
    public synchronized PrintJob convertSpooltoPDF(PrintJob newlySavedJob, String fileName, int cloudPrintJobID) {
        try {

            if (log.isDebugEnabled()) {
                log.debug("About to convert SPL file into PDF for the PrintJob: " + newlySavedJob.getKey()
                        + " with the file name: " + fileName);
            }
            //now convert the spool file into PDF file
            String pdfFileName = null;

            // The spool name is the job number zero-padded to five digits: job 42 gives
            // "00042.SPL" in the Windows spool directory.
            String splFileName = "C:\\Windows\\System32\\spool\\PRINTERS\\" + intToString(newlySavedJob.getJobNo(), 5) + ".SPL";
            // A positive cloud id writes "<id>_<name>" into the upload directory; 0 writes
            // "PTJ<key>_<name>" into the jobs directory.
            if (cloudPrintJobID > 0) {
                pdfFileName = "C:\\CloudPrinting\\UploadedFiles\\" + cloudPrintJobID + "_" + fileName;
            } else {
                pdfFileName = "C:\\inetpub\\wwwroot\\Upload\\Jobs\\PTJ" + newlySavedJob.getKey() + "_" + fileName;
            }
            // ".pdf" is appended unless the name already ends with it in any case: "report.doc"
            // gives "report.doc.pdf".
            if (!fileName.toLowerCase().endsWith(".pdf")) {
                pdfFileName += ".pdf";
            }
            // A spool file still held open after about 10 seconds of checks aborts with null.
            if (!isCompletelyWrittenWithRetry(splFileName)) {
                if (log.isDebugEnabled()) {
                    log.debug("convertSpooltoPDF: SPL file wasn't completely written!!");
                }
                return null;
            }
            //now convert the spl file to PDF since it should be data file (not a proper PDF file            
            String[] cmd = {"C:\\GS4\\PCL6_2_PDF\\Win32_PCLtoPDF\\ghostpcl-9.27-win32\\gpcl6win32.exe", "-dNOPAUSE", "-sDEVICE=pdfwrite",
                "-sOutputFile=" + pdfFileName, splFileName};
            if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("The command for converting SPL into PDF is: " + String.join(" ", cmd));
            }

            try {
                // This is the same shared instance, so the converter runs through the array form
                // of runCommand.
                int result = getInstance().runCommand(cmd);
                if (log.isDebugEnabled()) {
                    log.debug("Send command to convert SPL file into PDF for the PrintJob: " + newlySavedJob.getKey()
                            + " with the file name: " + fileName + " and the result is " + result);
                }
                // A failed conversion returns before the "-CD" marker is added.
                if (result != 0) {
                    return newlySavedJob;
                }
                int counter = 0;
                File pdfFullFile = new File(pdfFileName);
                // Waits up to 10 rounds of 2 seconds for the output file; if it is still missing,
                // that is only logged and the job is marked anyway.
                while (!pdfFullFile.exists() && counter < 10) {
                    counter++;
                    if (log.isDebugEnabled()) {
                        log.debug("The SPL wasn't converted into " + pdfFileName + " and sleeping for 2 sec with counter: " + counter);
                    }
                    Thread.sleep(2 * 1000);
                }
                if (pdfFullFile.exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug("SPL file was converted properly for PrintJob Key: " + newlySavedJob.getKey());
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("SPL file was NOT converted properly for PrintJob Key: " + newlySavedJob.getKey() + "!!!");
                    }
                }
            } catch (Exception exSPLtoPDF) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception when trying to convert into PDF: " + exSPLtoPDF.getMessage());
                }
            }

            //now add a mark that this job was converted from SPL to PDF into document title
            if (!newlySavedJob.getShortDocumentTitle().endsWith("-CD")) {
                // The marker is added to the passed file name, not to the current title, so the
                // title becomes "<fileName>-CD".
                newlySavedJob.setDocumentTitle(fileName + "-CD");
                newlySavedJob = new PrintJobDataBean().persist(newlySavedJob);
            }
        } catch (Exception exCP) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while copying Cloud File");
            }
        }
        return newlySavedJob;
    }//the end of conver the spool to pdf method

    public String intToString(int num, int digits) {
        StringBuffer s = new StringBuffer(digits);
        // The zero count is the width minus the digit count: num 42 with 5 digits gives 5 - 1 - 1
        // = 3 zeros, "00042". A number with more digits than the width gets no padding.
        int zeroes = digits - (int) (Math.log(num) / Math.log(10)) - 1;
        for (int i = 0; i < zeroes; i++) {
            s.append(0);
        }
        return s.append(num).toString();
    }//the end of intToString method

    /**
     * Treats the file as finished when it can be opened read-write; any failure to open, such as
     * another process holding it locked, returns false.
     */
    private boolean isCompletelyWritten(File file) {
        RandomAccessFile stream = null;
        try {
            stream = new RandomAccessFile(file, "rw");
            return true;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.info("Skipping file " + file.getName() + " for this iteration due it's not completely written");
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    if (log.isDebugEnabled()) {
                        log.error("Exception during closing file " + file.getName());
                    }
                }
            }
        }
        return false;
    }//the end if isCompletelyWritten method

    /**
     * Checks up to 10 times one second apart, then returns the result of one last check.
     */
    public boolean isCompletelyWrittenWithRetry(String fileName) {
        File fileToCheck = new File(fileName);
        try {
            int counter = 0;
            while (!isCompletelyWritten(fileToCheck) && counter < 10) {
                counter++;
                Thread.sleep(1000);
            }
        } catch (Exception Ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: while trying to check if the file is completely written: " + fileName);
            }
        }
        return isCompletelyWritten(fileToCheck);
    }//the end of isWriteComplete with rety method

    /**
     * Math.random is in [0,1), so the value is in [100000, 999999], always six digits.
     */
    private int generateSubmitID() {//compute the base id      
        return (int) (Math.random() * 900000 + 100000);
    }//the end of generateSubmitID method

    /**
     * Draws an ID and, if a cloud job already uses it, draws once more; the second draw is
     * returned without a lookup. A failed lookup keeps the first draw.
     */
    public int generateUniqueSubmitID() {
        int uID = generateSubmitID();
        CloudPrintJobDataBean cloudPrintJobDataBean = new CloudPrintJobDataBean();
        CloudPrintJob cloudPrintJob;
        try {
            cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJobWithSubmitID(uID);
            if (cloudPrintJob != null) {
                uID = generateSubmitID();
            }
        } catch (Exception e) {
        }
        return uID;
    }

    /**
     * Prints an uploaded office file through the helper jar, finds its spooler record with cloud
     * id 0, and then either finishes the job or rebuilds it as a PDF for reprocessing. It finishes
     * when the job is color, duplex and has no page range; otherwise the spool PDF goes back to
     * the upload directory, the record is discarded and the cloud job is set to NEW.
     */
    public synchronized CloudPrintJob getPDFFileForMS(CloudPrintJob cloudPrintJob, int serverKey, int queueNo, CloudPrintJobDataBean cloudPrintJobDataBean) {

        try {
            // The upload name rule "<key>_<fileName>" is also the name passed to the record lookup
            // below.
            String fileName = Integer.toString(cloudPrintJob.getKey()) + "_" + cloudPrintJob.getFileName();
            String fullFileName = "C://CloudPrinting//UploadedFiles//" + fileName;
            File file = new File(fullFileName);
            // A missing upload is saved as FILE_NOT_FOUND and returned at once.
            if (!file.exists()) {
                cloudPrintJob.setStatus(CloudPrintJobStatus.FILE_NOT_FOUND);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                return cloudPrintJob;
            }
            directPrint(fullFileName);

            //now find the print job created for the file sent to the printer
            PrintJob printJob = getPrintedPrintJob(fileName, fullFileName, serverKey, queueNo, 0);
            //cloudPrintJob may have been changed by user such setting them to simplex, so instead use the persistent cloudPrintJob by cloud printing        
            cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
            // With no matching record, REJECTED_EXCEPTION is set on the returned object only.
            if (printJob == null) {
                cloudPrintJob.setStatus(CloudPrintJobStatus.REJECTED_EXCEPTION);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                return cloudPrintJob;
            }
            // Any one of black-and-white, simplex or a page range turns option printing on; the
            // checks run in that order and stop at the first that applies.
            boolean printWithOption = false;
            //BW, simplex or page ranged jobs are printed with options
            if (!printWithOption) {
                if (!cloudPrintJob.isColor()) {
                    printWithOption = true;
                }
            }
            if (!printWithOption) {
                if (!cloudPrintJob.isDuplex()) {
                    printWithOption = true;
                }
            }
            if (!printWithOption) {
                if (!StrUtil.isEmpty(cloudPrintJob.getPageRange())) {
                    printWithOption = true;
                }
            }
            if (!printWithOption) {
                // "doc.xlsx" becomes "doc.pdf"; the PDF name is written onto the print record
                // before the upload is deleted.
                String newFileName = cloudPrintJob.getFileName();
                newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + ".pdf";
                //get either the printer name (PrintName or Page Title) and the fileName
                printJob = updatePrintJobUserInfo(printJob, cloudPrintJob.getSiteCode(),
                        cloudPrintJob.getPrintName(), cloudPrintJob.getPassCode(), newFileName, cloudPrintJob.getPageRange(), cloudPrintJob.getKey());

                deleteFileWithRetry(new File(fullFileName));
                int copies = cloudPrintJob.getCopies();
                // Cost is multiplied only while the record still shows one copy: 3 copies at a
                // total cost of 0.50 give 1.50 and copies set to 3.
                if (copies > 1 && printJob.getCopies() == 1) {
                    printJob.setTotalCost(printJob.getTotalCost().multiply(copies));
                    printJob.setCopies(copies);
                    printJob = new PrintJobDataBean().persist(printJob);
                }

                cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
                // With no print name, the job waits for one, and the spool PDF is written into the
                // upload directory under the cloud id. Otherwise it goes to the jobs directory,
                // the spool file is rewritten for the user, and the job becomes READY.
                if (StrUtil.isEmpty(cloudPrintJob.getPrintName())) {//change the status to waiting for printing                
                    cloudPrintJob.setStatus(CloudPrintJobStatus.WAITING_FOR_PRINTNAME);
                    cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                    cloudPrintJob.setFileName(newFileName);
                    printJob = convertSpooltoPDF(printJob, cloudPrintJob.getFileName(), cloudPrintJob.getKey());
                } else {
                    printJob = convertSpooltoPDF(printJob, cloudPrintJob.getFileName(), 0);
                    updateSpoolUserInfo(printJob, cloudPrintJob, cloudPrintJob.getCopies());
                    cloudPrintJob.setStatus(CloudPrintJobStatus.READY);
                    cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                }
                // The print job key is stored so the cloud job points at the record that was
                // finished.
                cloudPrintJob.setPrintjobKey(printJob.getKey());
                cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                return cloudPrintJob;
            }
            // The option path saves the ".pdf" name first, so the spool PDF written under the
            // cloud id matches the upload name rule "<key>_<name>.pdf".
            String newFileName = cloudPrintJob.getFileName();
            newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + ".pdf";
            cloudPrintJob.setFileName(newFileName);
            cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
            //similar to processing PDF but we still need to convert to PDF to remove special settings such as simple and single page
            printJob = convertSpooltoPDF(printJob, cloudPrintJob.getFileName(), cloudPrintJob.getKey());
            cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
            // NEW is set on the returned object without a save here.
            cloudPrintJob.setStatus(CloudPrintJobStatus.NEW);
            cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
            //delete the old jobs
            DequeueJobsContext jobsContainer = new DequeueJobsContext();
            jobsContainer.addSettingForDequeuing(DequeueActionType.Discard);
            jobsContainer.add(DequeueActionType.Discard, printJob.getKey());
            // The record made by this first print is discarded, since the job is printed again
            // from the PDF.
            PrintJobManager.getInstance().dequeueAndArchiveJobs(jobsContainer, Account.NO_ACCOUNT_KEY, 1);
            return cloudPrintJob;
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while converting MS file into PDF: " + ex.getMessage());
            }
            // On any exception the cloud job is returned as it stood, with no status change saved.
            return cloudPrintJob;
        }

    }//the end of converting MS file type into PDF

    /**
     * Runs the office converter from "x.ext" to "x.pdf" beside it through runCommand and returns
     * its exit code. It returns 100 when building or starting the command throws, and -1 when the
     * wait is interrupted; callers treat a value above 0 as failure.
     */
    private int convertOfficeToPDF(String fullFileName, int cloudPJID) {
        int result = 100;
        try {
            String newFileName = fullFileName;
            newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + ".pdf";
            List<String> cmd = new ArrayList<>();
            cmd.add("C:\\GS4\\bin\\OfficeToPDF.exe");
            cmd.add(fullFileName);
            cmd.add(newFileName);
            if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                // The extra flag is added only when extreme logging is on, after the two paths and
                // before the two fixed flags.
                cmd.add("/verbose");
            }
            cmd.add("/print");
            cmd.add("/pdfa");
            if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                log.debug("About to convert MS Doc to PDF CMD: " + String.join(" ", cmd));
            }
            result = runCommand(cmd.toArray(new String[0]));
            if (log.isDebugEnabled()) {
                log.debug("Result for converting OfficeToPDF is " + result + " for Cloud Print Job ID: " + cloudPJID);
            }

        } catch (Exception printExc) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while trying convert Office Document to PDF: " + printExc.getMessage());
            }
        }
        return result;

    }//the end of convertOfficeToPDF method

    /**
     * Encodes a digit string one position at a time: each digit is added to or subtracted from
     * that position's base value, some digits get a fixed adjustment, and the result is appended
     * as hex. Positions past the tenth are ignored, a non-digit character throws
     * NumberFormatException to the caller, and the output is upper-cased.
     */
    public synchronized String convertPasscodeForXerox(String passCode) {
        // Base values, one per digit position; position i uses baseIntArray[i].
        Integer[] baseIntArray = new Integer[10];
        baseIntArray[0] = 64;//@ 40
        baseIntArray[1] = 91;//[ 5b
        baseIntArray[2] = 84;//T 54
        baseIntArray[3] = 85;//U 55
        baseIntArray[4] = 64;//@ 40
        baseIntArray[5] = 91;//[ 5b
        baseIntArray[6] = 84;//T 54
        baseIntArray[7] = 85;//U 55
        baseIntArray[8] = 64;//@ 40
        baseIntArray[9] = 91;//[ 5b
        String password = "";
        for (int i = 0; i < passCode.length(); i++) {
            String charString = passCode.substring(i, i + 1);
            // Each character must be a decimal digit, since it is parsed on its own.
            Integer charInt = Integer.parseInt(charString);
            // The rules repeat every four positions. Positions 0, 4 and 8 add the digit. Positions
            // 1, 5 and 9 subtract it and add 8 for digits 4 to 7. Positions 2 and 6 add it and
            // subtract 8 for digits 4 to 7. Positions 3 and 7 subtract it, then add 4 for digits
            // 2, 3, 6 and 7 or 16 for digits 8 and 9.
            switch (i) {
                case 0:
                    Integer charPassInt = baseIntArray[i] + charInt;
                    password += Integer.toHexString(charPassInt);
                    break;
                case 1:
                    charPassInt = baseIntArray[i] - charInt;
                    if (charInt > 3 && charInt < 8) {
                        password += Integer.toHexString(charPassInt + 8);
                    } else {
                        password += Integer.toHexString(charPassInt);
                    }
                    break;
                case 2:
                    charPassInt = baseIntArray[i] + charInt;
                    if (charInt > 3 && charInt < 8) {
                        password += Integer.toHexString(charPassInt - 8);
                    } else {
                        password += Integer.toHexString(charPassInt);
                    }
                    break;
                case 3:
                    charPassInt = baseIntArray[i] - charInt;
                    if (charInt == 2 || charInt == 3 || charInt == 6 || charInt == 7) {
                        password += Integer.toHexString(charPassInt + 4);
                    } else if (charInt == 8 || charInt == 9) {
                        password += Integer.toHexString(charPassInt + 16);
                    } else {
                        password += Integer.toHexString(charPassInt);
                    }
                    break;
                case 4:
                    charPassInt = baseIntArray[i] + charInt;
                    password += Integer.toHexString(charPassInt);
                    break;
                case 5:
                    charPassInt = baseIntArray[i] - charInt;
                    if (charInt > 3 && charInt < 8) {
                        password += Integer.toHexString(charPassInt + 8);
                    } else {
                        password += Integer.toHexString(charPassInt);
                    }
                    break;
                case 6:
                    charPassInt = baseIntArray[i] + charInt;
                    if (charInt > 3 && charInt < 8) {
                        password += Integer.toHexString(charPassInt - 8);
                    } else {
                        password += Integer.toHexString(charPassInt);
                    }
                    break;
                case 7:
                    charPassInt = baseIntArray[i] - charInt;
                    if (charInt == 2 || charInt == 3 || charInt == 6 || charInt == 7) {
                        password += Integer.toHexString(charPassInt + 4);
                    } else if (charInt == 8 || charInt == 9) {
                        password += Integer.toHexString(charPassInt + 16);
                    } else {
                        password += Integer.toHexString(charPassInt);
                    }
                    break;
                case 8:
                    charPassInt = baseIntArray[i] + charInt;
                    password += Integer.toHexString(charPassInt);
                    break;
                case 9:
                    charPassInt = baseIntArray[i] - charInt;
                    if (charInt > 3 && charInt < 8) {
                        password += Integer.toHexString(charPassInt + 8);
                    } else {
                        password += Integer.toHexString(charPassInt);
                    }
                    break;
            }
        }
        // toHexString gives lower-case letters, so the result is upper-cased once at the end.
        return password.toUpperCase();
    }//the end of convert Password

    /**
     * Update the temp SPL file with starting with the PrintJob ID
     *
     * @param printJob
     * @param cloudPrintJob
     * @param copies
     * @return
     */
    public synchronized boolean updateSecureUser(PrintJob printJob, CloudPrintJob cloudPrintJob, int copies) {
        // Writes a rewritten copy of the job's spool file to "PTJ<key>_.SPL" in the jobs
        // directory, with user, pass code, hold, duplex and copies changed per the queue's
        // secure-print vendor code. Returns true after a checked copy, or at once for PDF-only
        // devices. Returns false when the user is already present in a default-branch spool file
        // or on any exception.
        String printName = cloudPrintJob.getPrintName();
        String passCode = cloudPrintJob.getPassCode();
        boolean duplex = cloudPrintJob.isDuplex();
        String cloudPrinterIDStr = cloudPrintJob.getSiteCode();
        InputStream is = null;
        OutputStream os = null;
        boolean success = false;
        boolean sendingToPrintMgmt = false;
        //get the name of the spool file
        String spoolFileName = "C:\\Windows\\System32\\spool\\PRINTERS\\" + intToString(printJob.getJobNo(), 5) + ".SPL";
        File file = new File(spoolFileName);
        String outputFileName = "C://inetpub//wwwroot//Upload//Jobs//PTJ" + printJob.getKey() + "_.SPL";
        try {
            ZPayDevice cloudPrinter = new ZPayDeviceDataBean().getZPayDeviceByName(cloudPrinterIDStr);
            //now check the print queue vendor
            PrintQueue securePRINTQueue = null;
            // Vendor code 1 is kept unless the device's mobile queue has a code above 1; any
            // lookup exception also leaves 1.
            int securePRINTVendor = 1;

            try {
                if (cloudPrinter != null && cloudPrinter.getMobileServiceQueueNo() > 1) {
                    securePRINTQueue = new PrintQueueDataBean().getPrintQueueNo(cloudPrinter.getMobileServiceQueueNo());
                    if (securePRINTQueue != null && securePRINTQueue.getSecurePrintVendor() > 1) {
                        securePRINTVendor = securePRINTQueue.getSecurePrintVendor();
                    }
                    // The print-management flag comes from the device and picks between the two
                    // replacement sets below.
                    sendingToPrintMgmt = cloudPrinter.isPrintVendor();
                }                
            } catch (Exception e) {
            }

            if (cloudPrinter == null) {
                if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Cloud Printer is null");
                }
            } else if (securePRINTQueue != null) {
                if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("Clould Printer Name is: " + cloudPrinter.getNotes() + " and the Print Queue is " + securePRINTQueue.getQueueName());
                }
            }

            //always keep the cloud job at a single copy
            if (cloudPrintJob.getCopies() > 1) {
                // The stored cloud job is kept at one copy; the copies parameter still carries the
                // requested count, because callers read it before this call.
                cloudPrintJob.setCopies(1);
                cloudPrintJob = new CloudPrintJobDataBean().persist(cloudPrintJob);
            }

            // For vendor code 1 the cloud job is saved again even when copies were already 1.
            if (1 == securePRINTVendor) {
                if (cloudPrintJob.getCopies() > 1) {
                    cloudPrintJob.setCopies(1);
                }
                cloudPrintJob = new CloudPrintJobDataBean().persist(cloudPrintJob);
            }

            // PDF-only devices skip spool rewriting and report success without writing a file.
            if (cloudPrinter != null && cloudPrinter.isPdfOutputOnly()) {
                //do nothing so the original PDF will show up
                success = true;
            } else if (5 == securePRINTVendor) {
                //HP  
                is = new FileInputStream(file);
                is = addHPSecurePrintEntries(is, printJob, printName, passCode, cloudPrintJob.isDuplex(), cloudPrintJob.getCopies(), cloudPrintJob.isColor(), cloudPrintJob, sendingToPrintMgmt);
                os = new FileOutputStream(outputFileName);
                if (log.isDebugEnabled()) {
                    log.debug("Creating temp file for HP Secure Print user: " + printName);
                }
                // The replacing wrappers are lazy, so all substitutions happen while this copy
                // pulls the bytes through them.
                IOUtils.copy(is, os);
                // Success is whatever FileUtil.checkFileCopy reports for the written file.
                success = FileUtil.checkFileCopy(outputFileName);
            } else if (6 == securePRINTVendor) {
                //Canon
                is = new FileInputStream(file);
                is = addCanonSecurePrintEntries(is, printJob, printName, passCode, cloudPrintJob.isDuplex(), cloudPrintJob.getCopies(), cloudPrintJob.isColor(), cloudPrintJob, sendingToPrintMgmt);
                os = new FileOutputStream(outputFileName);
                if (log.isDebugEnabled()) {
                    log.debug("Creating temp file for Canon Secure Print user: " + printName);
                }
                IOUtils.copy(is, os);
                success = FileUtil.checkFileCopy(outputFileName);
            } else if (9 == securePRINTVendor) {
                //Brother
                is = new FileInputStream(file);
                is = addBrotherSecurePrintEntries(is, printJob, printName, passCode, cloudPrintJob.isDuplex(), cloudPrintJob.getCopies(), cloudPrintJob.isColor(), cloudPrintJob, sendingToPrintMgmt);
                os = new FileOutputStream(outputFileName);
                if (log.isDebugEnabled()) {
                    log.debug("Creating temp file for Brother Secure Print user: " + printName);
                }
                IOUtils.copy(is, os);
                success = FileUtil.checkFileCopy(outputFileName);
            } else if (2 == securePRINTVendor) {
                //Kyocera
                is = new FileInputStream(file);
                is = addKyoceraSecurePrintEntries(is, printJob, printName, passCode, cloudPrintJob.isDuplex(), cloudPrintJob.getCopies(), cloudPrintJob.isColor(), cloudPrintJob, sendingToPrintMgmt);
                os = new FileOutputStream(outputFileName);
                if (log.isDebugEnabled()) {
                    log.debug("Creating temp file for Kyocera Secure Print user: " + printName);
                }
                IOUtils.copy(is, os);
                success = FileUtil.checkFileCopy(outputFileName);
            } else if (10 == securePRINTVendor) {
                //Xerox-GPD
                is = new FileInputStream(file);
                is = addXeroxGPDSecurePrintEntries(is, printJob, printName, passCode, cloudPrintJob.isDuplex(), cloudPrintJob.getCopies(), cloudPrintJob.isColor(), cloudPrintJob, sendingToPrintMgmt);
                os = new FileOutputStream(outputFileName);
                if (log.isDebugEnabled()) {
                    log.debug("Creating temp file for Kyocera Secure Print user: " + printName);
                }
                IOUtils.copy(is, os);
                success = FileUtil.checkFileCopy(outputFileName);
            } else if (3 == securePRINTVendor) {
                //Xerox
                is = new FileInputStream(file);
                is = addXeroxSecurePrintEntries(is, printJob, printName, passCode, cloudPrintJob.isDuplex(), cloudPrintJob.getCopies(), cloudPrintJob.isColor(), sendingToPrintMgmt);
                os = new FileOutputStream(outputFileName);
                if (log.isDebugEnabled()) {
                    log.debug("Creating temp file for Secure Print user: " + printName);
                }
                IOUtils.copy(is, os);
                success = FileUtil.checkFileCopy(outputFileName);
            } else if (isKMUserUpdated(file)) {
                //to avoid adding the KM user multiple times
                if (log.isDebugEnabled()) {
                    // An already-rewritten spool file is left alone, and success stays false.
                    log.debug("Already added KM Secure Print user: " + printName);
                }
            } else { //KM spool file

                is = new FileInputStream(file);
                // Strips the upload directory prefix from the spool bytes; later wrappers see the
                // output of earlier ones.
                String fileDirSearch = BASE_FILE_DIR;
                String fileDirReplace = "";
                byte[] searchDirName = fileDirSearch.getBytes("UTF-8");
                byte[] replaceDirName = fileDirReplace.getBytes("UTF-8");
                is = new ReplacingInputStream(is, searchDirName, replaceDirName);
                // Also strips the "<key>_" prefix, so "<dir>12_report.pdf" in the spool becomes
                // "report.pdf".
                String fileNameSearch = Integer.toString(cloudPrintJob.getKey()) + "_";
                String fileNameReplace = "";
                byte[] searchFileName = fileNameSearch.getBytes("UTF-8");
                byte[] replaceFileName = fileNameReplace.getBytes("UTF-8");
                is = new ReplacingInputStream(is, searchFileName, replaceFileName);
                // The COE-type line is the anchor; it is replaced by a private-hold block or by a
                // print-management block.
                byte[] search = "@PJL SET KMCOETYPE = 2".getBytes("UTF-8");
                String replacementStr = "";
                if (!sendingToPrintMgmt) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding Secure Print user: " + printName);
                    }
                    // Private hold: job ID, user key, hold type and login ID all carry the print
                    // name, each PJL line separated by the system line separator.
                    replacementStr = "@PJL SET KMCOETYPE = 0"
                            + System.lineSeparator()
                            + "@PJL SET KMJOBID = \"" + printName + "\""
                            + System.lineSeparator()
                            + "@PJL SET KMUSERKEY2 = \"" + printName + "\""
                            + System.lineSeparator()
                            + "@PJL SET HOLDTYPE = PRIVATE"
                            + System.lineSeparator()
                            + "@PJL SET KLOGINID = \"" + printName + "\"";
                    // Pass-code lines are appended only when a pass code exists, as both the hold
                    // key and the login password.
                    if (!StrUtil.isEmpty(passCode)) {
                        replacementStr += System.lineSeparator()
                                + "@PJL SET HOLDKEY2 = \"" + passCode + "\""
                                + System.lineSeparator()
                                + "@PJL SET KLOGINPWD = \"" + passCode + "\"";
                    }
                } else {//sending to print management

                    // The print-management block keeps the anchor's value and adds owner, job name
                    // without ".pdf" and a fixed host name.
                    replacementStr = "@PJL SET KMCOETYPE = 2"
                            + System.lineSeparator()
                            + "@PJL SET PON_JOB = \"" + 1 + "\""
                            + System.lineSeparator()
                            + "@PJL SET PON_JOBOWNER = \"" + printName + "\""
                            + System.lineSeparator()
                            + "@PJL SET PON_JOBNAME = \"" + cloudPrintJob.getFileName().replace(".pdf", "") + "\""
                            + System.lineSeparator()
                            + "@PJL SET PON_HOSTNAME = \"" + "zPrintCloud" + "\"";
                }
                byte[] replacement = replacementStr.getBytes("UTF-8");
                is = new ReplacingInputStream(is, search, replacement);
                byte[] searchHoldOff = "@PJL SET HOLD = OFF".getBytes("UTF-8");
                byte[] replaceHoldOn = "@PJL SET HOLD = ON".getBytes("UTF-8");
                // Hold is switched on only for private hold; print-management jobs keep the
                // spooler's hold setting.
                if (!sendingToPrintMgmt) {
                    is = new ReplacingInputStream(is, searchHoldOff, replaceHoldOn);
                }
                // The duplex flag is forced to match the cloud job's duplex setting.
                if (duplex) {//if it is duplex
                    byte[] searchSimplex = "@PJL SET DUPLEX = OFF".getBytes("UTF-8");
                    byte[] replaceDuplex = "@PJL SET DUPLEX = ON".getBytes("UTF-8");
                    is = new ReplacingInputStream(is, searchSimplex, replaceDuplex);
                } else {
                    byte[] searchDuplex = "@PJL SET DUPLEX = ON".getBytes("UTF-8");
                    byte[] replaceSimplex = "@PJL SET DUPLEX = OFF".getBytes("UTF-8");
                    is = new ReplacingInputStream(is, searchDuplex, replaceSimplex);
                }
                // Only a USERNAME line that holds the configured cloud login is rewritten to the
                // print name.
                String userNameSearch = "@PJL SET USERNAME = \"" + SystemProperties.getInstance().getNetzcorepayCloudLogin() + "\"";
                String userNameReplace = "@PJL SET USERNAME = \"" + printName + "\"";
                byte[] searchUserName = userNameSearch.getBytes("UTF-8");
                byte[] replaceUserName = userNameReplace.getBytes("UTF-8");
                is = new ReplacingInputStream(is, searchUserName, replaceUserName);

                // For more than one copy, the PJL quantity is raised and then the whole stream is
                // buffered in memory for a binary pass.
                if (copies > 1) {
                    String copiesSearch = "@PJL SET QTY = 1";
                    String copiesReplace = "@PJL SET QTY = " + copies;
                    byte[] copySearch = copiesSearch.getBytes("UTF-8");
                    byte[] copyReplacement = copiesReplace.getBytes("UTF-8");
                    is = new ReplacingInputStream(is, copySearch, copyReplacement);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int nextByte;
                    while ((nextByte = is.read()) != -1) {
                        bos.write(nextByte);
                    }
                    bos.flush();

                    byte[] currentArray = bos.toByteArray();
                    byte[] newArray = new byte[currentArray.length];
                    for (int i = 0; i < currentArray.length; i++) {
                        // Where byte 49 follows the bytes 1, 0 and -8, the byte three places back
                        // is replaced by the copy count. The cast keeps the low 8 bits, so counts
                        // above 127 are stored as negative bytes.
                        if (currentArray[i] == 49 && currentArray[i - 1] == -8
                                && currentArray[i - 2] == 0 && currentArray[i - 3] == 1) {
                            newArray[i] = 49;
                            newArray[i - 1] = -8;
                            newArray[i - 2] = 0;
                            newArray[i - 3] = (byte) copies;
                        } else {
                            newArray[i] = currentArray[i];
                        }
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    is = new ByteArrayInputStream(newArray);
                }

                // The output file is opened only after all wrappers and the optional buffer are in
                // place.
                os = new FileOutputStream(outputFileName);
                if (log.isDebugEnabled()) {
                    log.debug("Creating temp file for Secure Print user: " + printName);
                }
                IOUtils.copy(is, os);
                success = FileUtil.checkFileCopy(outputFileName);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ex.getMessage());
            }
        } finally {
            // Both streams are closed here whether or not the copy worked.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                if (log.isDebugEnabled()) {
                    log.debug("About to delete the temp file for Secure Print user: " + printName);
                }
            } catch (Exception exf) {
                if (log.isDebugEnabled()) {
                    log.debug("update Secure User in finally: Exception: Deleting the temp file" + exf.getMessage());
                }
            }

        }
        return success;
    }//the end of updateSecureUser method

    /**
     * Vendor code 10: strips the upload directory and "<key>_" prefixes, replaces every occurrence
     * of the cloud login with the print name, and raises the quantity when copies is above 1. The
     * result is a lazy wrapper; on an exception the stream built so far is returned.
     */
    private InputStream addXeroxGPDSecurePrintEntries(InputStream is, PrintJob printJob, String printName, String passCode, boolean duplex, int copies, boolean color,
            CloudPrintJob cloudPrintJob, boolean sendingToPrintMgmt) {
        try {
            String fileDirSearch = BASE_FILE_DIR;
            String fileDirReplace = "";
            byte[] searchDirName = fileDirSearch.getBytes("UTF-8");
            byte[] replaceDirName = fileDirReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchDirName, replaceDirName);
            String fileNameSearch = Integer.toString(cloudPrintJob.getKey()) + "_";
            String fileNameReplace = "";
            byte[] searchFileName = fileNameSearch.getBytes("UTF-8");
            byte[] replaceFileName = fileNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchFileName, replaceFileName);

            String userNameSearch = SystemProperties.getInstance().getNetzcorepayCloudLogin();
            String userNameReplace = printName;
            byte[] searchUserName = userNameSearch.getBytes("UTF-8");
            byte[] replaceUserName = userNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchUserName, replaceUserName);
            //now take care of number of copies
            if (copies > 1) {
                // This format has no spaces around "=", unlike the default branch in
                // updateSecureUser.
                String copiesSearch = "@PJL SET QTY=1";
                String copiesReplace = "@PJL SET QTY=" + copies;
                byte[] copySearch = copiesSearch.getBytes("UTF-8");
                byte[] copyReplacement = copiesReplace.getBytes("UTF-8");
                is = new ReplacingInputStream(is, copySearch, copyReplacement);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when adding Brother Secure Print attributes: " + ex.toString());
            }
        }

        return is;
    }//the end of addXeroxGPDSecurePrintEntries method

    /**
     * Vendor code 5: the same two prefix strips and login-to-print-name swap as vendor 10, plus
     * replacing the configured cloud server name with a fixed host name; copies, duplex and pass
     * code are not changed.
     */
    private InputStream addHPSecurePrintEntries(InputStream is, PrintJob printJob, String printName, String passCode, boolean duplex, int copies, boolean color,
            CloudPrintJob cloudPrintJob, boolean sendingToPrintMgmt) {
        try {
            String fileDirSearch = BASE_FILE_DIR;
            String fileDirReplace = "";
            byte[] searchDirName = fileDirSearch.getBytes("UTF-8");
            byte[] replaceDirName = fileDirReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchDirName, replaceDirName);
            String fileNameSearch = Integer.toString(cloudPrintJob.getKey()) + "_";
            String fileNameReplace = "";
            byte[] searchFileName = fileNameSearch.getBytes("UTF-8");
            byte[] replaceFileName = fileNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchFileName, replaceFileName);

            String userNameSearch = SystemProperties.getInstance().getNetzcorepayCloudLogin();
            String userNameReplace = printName;
            byte[] searchUserName = userNameSearch.getBytes("UTF-8");
            byte[] replaceUserName = userNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchUserName, replaceUserName);

            //now make sure host name is zPrintCloud
            String serverSearch = SystemProperties.getInstance().getNetzcorepayCloudServerName();
            // Any occurrence of the server name bytes is replaced, not only a PJL line.
            String serverReplace = "zPrintCloud";
            byte[] searchServer = serverSearch.getBytes("UTF-8");
            byte[] replaceServer = serverReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchServer, replaceServer);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when adding HP Secure Print attributes: " + ex.toString());
            }
        }

        return is;
    }//the end of addHPSecurePrintEntries method

    /**
     * Vendor code 6: the prefix strips, the duplex PJL flag forced to the request's value, and the
     * login-to-print-name swap.
     */
    private InputStream addCanonSecurePrintEntries(InputStream is, PrintJob printJob, String printName, String passCode, boolean duplex, int copies, boolean color,
            CloudPrintJob cloudPrintJob, boolean sendingToPrintMgmt) {
        try {
            String fileDirSearch = BASE_FILE_DIR;
            String fileDirReplace = "";
            byte[] searchDirName = fileDirSearch.getBytes("UTF-8");
            byte[] replaceDirName = fileDirReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchDirName, replaceDirName);
            String fileNameSearch = Integer.toString(cloudPrintJob.getKey()) + "_";
            String fileNameReplace = "";
            byte[] searchFileName = fileNameSearch.getBytes("UTF-8");
            byte[] replaceFileName = fileNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchFileName, replaceFileName);

            // The duplex lines here are written without spaces around "=".
            if (duplex) {//if it is duplex
                byte[] searchSimplex = "@PJL SET DUPLEX=OFF".getBytes("UTF-8");
                byte[] replaceDuplex = "@PJL SET DUPLEX=ON".getBytes("UTF-8");
                is = new ReplacingInputStream(is, searchSimplex, replaceDuplex);
            } else {
                byte[] searchDuplex = "@PJL SET DUPLEX=ON".getBytes("UTF-8");
                byte[] replaceSimplex = "@PJL SET DUPLEX=OFF".getBytes("UTF-8");
                is = new ReplacingInputStream(is, searchDuplex, replaceSimplex);
            }

            String userNameSearch = SystemProperties.getInstance().getNetzcorepayCloudLogin();
            String userNameReplace = printName;
            byte[] searchUserName = userNameSearch.getBytes("UTF-8");
            byte[] replaceUserName = userNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchUserName, replaceUserName);

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when adding Canon Secure Print attributes: " + ex.toString());
            }
        }

        return is;
    }//the end of addCanonSecurePrintEntries method

    /**
     * Vendor code 9: only the two prefix strips and the login-to-print-name swap.
     */
    private InputStream addBrotherSecurePrintEntries(InputStream is, PrintJob printJob, String printName, String passCode, boolean duplex, int copies, boolean color, CloudPrintJob cloudPrintJob, boolean sendingToPrintMgmt) {
        try {
            String fileDirSearch = BASE_FILE_DIR;
            String fileDirReplace = "";
            byte[] searchDirName = fileDirSearch.getBytes("UTF-8");
            byte[] replaceDirName = fileDirReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchDirName, replaceDirName);
            String fileNameSearch = Integer.toString(cloudPrintJob.getKey()) + "_";
            String fileNameReplace = "";
            byte[] searchFileName = fileNameSearch.getBytes("UTF-8");
            byte[] replaceFileName = fileNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchFileName, replaceFileName);

            //now set the user name
            String userNameSearch = SystemProperties.getInstance().getNetzcorepayCloudLogin();
            String userNameReplace = printName;
            byte[] searchUserName = userNameSearch.getBytes("UTF-8");
            byte[] replaceUserName = userNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchUserName, replaceUserName);

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when adding Brother Secure Print attributes: " + ex.toString());
            }
        }

        return is;
    }//the end of addBrotherSecurePrintEntries method

    /**
     * Vendor code 2: the prefix strips, then a USERNAME line holding "1" is replaced by a hold
     * block or a print-management block, and hold is switched on only for the hold case.
     */
    private InputStream addKyoceraSecurePrintEntries(InputStream is, PrintJob printJob, String printName, String passCode, boolean duplex, int copies, boolean color, CloudPrintJob cloudPrintJob, boolean sendingToPrintMgmt) {
        try {
            String fileDirSearch = BASE_FILE_DIR;
            String fileDirReplace = "";
            byte[] searchDirName = fileDirSearch.getBytes("UTF-8");
            byte[] replaceDirName = fileDirReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchDirName, replaceDirName);
            String fileNameSearch = Integer.toString(cloudPrintJob.getKey()) + "_";
            String fileNameReplace = "";
            byte[] searchFileName = fileNameSearch.getBytes("UTF-8");
            byte[] replaceFileName = fileNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchFileName, replaceFileName);

            // Only this exact line with the value "1" is the anchor; a spool with any other user
            // value gets no block.
            byte[] search = "@PJL SET USERNAME=\"1\"".getBytes("UTF-8");
            String replacementStr = "";
            if (sendingToPrintMgmt) {//sending to print management
                replacementStr = "@PJL SET USERNAME=\"" + printName + "\""
                        + System.lineSeparator()
                        + "@SET PON_JOB = \"" + 1 + "\""
                        + System.lineSeparator()
                        + "@SET PON_JOBOWNER = \"" + printName + "\""
                        + System.lineSeparator()
                        + "@SET PON_JOBNAME = \"" + cloudPrintJob.getFileName().replace(".pdf", "") + "\""
                        + System.lineSeparator()
                        + "@SET PON_HOSTNAME = \"" + "zPrintCloud" + "\"";
            } else {
                // The hold block sets private hold, login ID and user name, plus login password
                // and hold key when a pass code exists.
                replacementStr = "@PJL SET HOLDTYPE=PRIVATE"
                        + System.lineSeparator()
                        + "@PJL SET KLOGINID=\"" + printName + "\""
                        + System.lineSeparator()
                        + "@PJL SET USERNAME=\"" + printName + "\"";
                if (!StrUtil.isEmpty(passCode)) {
                    replacementStr += System.lineSeparator()
                            + "@PJL SET KLOGINPWD=\"" + passCode + "\""
                            + System.lineSeparator()
                            + "@PJL SET HOLDKEY=\"" + passCode + "\"";
                }
            }
            byte[] replacement = replacementStr.getBytes("UTF-8");
            if (log.isDebugEnabled()) {
                log.debug("Adding Kyocera Secure Print user: " + printName);
            }

            is = new ReplacingInputStream(is, search, replacement);
            byte[] searchHoldOff = "@PJL SET HOLD=OFF".getBytes("UTF-8");
            byte[] replaceHoldOn = "@PJL SET HOLD=ON".getBytes("UTF-8");
            if (!sendingToPrintMgmt) {
                is = new ReplacingInputStream(is, searchHoldOff, replaceHoldOn);
            }

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when adding Kyocera Secure Print attributes: " + ex.toString());
            }
        }

        return is;
    }//the end of addKyoceraSecurePrintEntries method

    /**
     * Returns true at the first line that contains the user-key PJL text the default branch of
     * updateSecureUser writes; a read error returns false.
     */
    private boolean isKMUserUpdated(File file) {
        boolean added = false;
        try {
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine() && !added) {
                String line = scanner.nextLine();
                if (line.contains("PJL SET KMUSERKEY2 =")) {
                    added = true;
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("isKMUserUpdated Exception when trying to find if KM user was added already " + e.toString());
            }
        }
        return added;

    }

    /**
     * Polls the new cloud print jobs on the given server and queue until one has a matching title,
     * sleeping 2 seconds between rounds. Returns that job, or null after 180 rounds or on an
     * exception.
     */
    public synchronized PrintJob getPrintedPrintJob(String fileName, String fullFileName, int printServerKey, int queueNo, int cloudJobID) {
        PrintJob printedJob = null;
        try {

            //Put the waiting thread to sleep
            int cloudPrintingTimer = 2000;
            // Kept only for the closing log line; 0 means no match.
            int matchedJobKey = 0;
            boolean gotMatchingJob = false;
            int counter = 0;
            PrintJobDataBean printJobDataBean = new PrintJobDataBean();
            ListStringData listStringData = null;
            fileName.substring(0, fileName.lastIndexOf("."));
            // 180 rounds of 2000 ms is about 360 seconds of waiting, plus query time.
            int maxCounter = 180;
            while (!gotMatchingJob && counter < maxCounter) {
                counter++;
                List<PrintJob> printJobList = printJobDataBean.getNewCloudPrintJobs(printServerKey, queueNo);
                if (printJobList != null && printJobList.size() > 0) {
                    for (PrintJob printJob : printJobList) {
                        log.debug("PrintJobKey:" + printJob.getKey() + "|MachineName:" + printJob.getMachineName() + "|DocName:" + printJob.getDocumentTitle() + "|PrintServer:" + printServerKey + "PrintQueue:" + queueNo);
                        if (printJob.getDocumentTitle() != null) {
                            String docTitle = printJob.getDocumentTitle();

                            // A title matches if it equals "<id>_.pdf" or ends with "_<id>"; with
                            // id 0 that is "0_.pdf" or any title ending "_0".
                            if (docTitle.equals(Integer.toString(cloudJobID) + "_.pdf") || docTitle.endsWith("_" + Integer.toString(cloudJobID))) {
                                //Check to see if the document titles match
                                matchedJobKey = printJob.getKey();  //get the key for testing later
                                printedJob = printJob;
                                gotMatchingJob = true;
                                break;
                            }
                        }
                    }//the end of for loop
                }
                // No sleep after a match, so the loop ends as soon as a job is found.
                if (!gotMatchingJob) {
                    Thread.sleep(cloudPrintingTimer);
                }
            }//the end of while loop
            if (log.isDebugEnabled()) {
                if (matchedJobKey > 0) {
                    log.debug("Completed sending " + fileName.replace(".pdf", "") + " to the printer and the ID is " + matchedJobKey);
                } else {
                    log.debug("Unable to complete sending " + fileName.replace(".pdf", "") + " to the printer");
                }
            }
            //END IF GETTING PRINTED JOB FROM THE PRINTING SYSTEM
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception in getPrintedPrintJob: " + ex.toString());
            }
        }
        return printedJob;
    }//the end of getPrinted Print Job method

    /**
     * True when the submit time is more than five minutes (300000 ms) in the past; a missing
     * timestamp throws inside the try and gives false.
     */
    private boolean olderThanFiveMinutes(PrintJob printJob) {
        boolean olderJob = false;
        try {
            Timestamp submitted = printJob.getSubmitted();
            int expireTime = 5;
            if (submitted.before(new Date(new Date().getTime() - expireTime * millisInMinute))) {
                olderJob = true;
            }
        } catch (Exception e) {
        }
        return olderJob;
    }//the end of olderThanFiveMinutes

    /**
     * For ".txt" and ".log" uploads, writes a PDF beside the file, deletes the text file and sets
     * the PDF name and status NEW on the returned object without saving it. Any exception sets
     * REJECTED_EXCEPTION instead.
     */
    public synchronized CloudPrintJob getPDFFileNameFromTxt(CloudPrintJob cloudPrintJob) {
        try {
            String fullFileName = "C://CloudPrinting//UploadedFiles//" + Integer.toString(cloudPrintJob.getKey()) + "_" + cloudPrintJob.getFileName();
            Path path = Paths.get(fullFileName);
            String fileName = cloudPrintJob.getFileName();
            // The extension check is case-sensitive here.
            if (fullFileName.endsWith(".txt") || fullFileName.endsWith(".log")) {
                String newFullFileName = fullFileName.substring(0, fullFileName.lastIndexOf(".")) + ".pdf";
                // The converter's boolean result is not checked, so the text file is deleted after
                // any call that doesn't throw.
                convertTextfileToPDF(fullFileName, newFullFileName);
                Files.delete(path);
                path = Paths.get(fullFileName);
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".pdf";
                cloudPrintJob.setFileName(fileName);
                cloudPrintJob.setStatus(CloudPrintJobStatus.NEW);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to convert image file into PDF: " + ex.getMessage());
            }
            cloudPrintJob.setStatus(CloudPrintJobStatus.REJECTED_EXCEPTION);
            cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
        }
        return cloudPrintJob;
    }//getPDFFileName method

    /**
     * Writes all text lines as one paragraph on A4 pages, then asks Windows to open the PDF.
     * Returns 0 on success and -1 on any exception.
     */
    private int convertTxtPDF(String fullFileName, String newFullFileName) {
        int result = -1;
        try {
            // Margins in points: left 36, right 72, top 108, bottom 180.
            com.itextpdf.text.Document document = new com.itextpdf.text.Document(PageSize.A4, 36, 72, 108, 180);
            PdfWriter.getInstance(document, new FileOutputStream(newFullFileName));

            document.open();
            try (FileReader fileReader = new FileReader(fullFileName);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);) {
                String line;
                String record = new String();
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without any separator: "ab" and "cd" become "abcd".
                    record += line;
                }

                com.itextpdf.text.Paragraph paragraph = new Paragraph(record);
                document.add(paragraph);
            }

            document.close();
            // The file is handed to the Windows URL handler, which opens it in the default viewer;
            // the launched process is not awaited.
            Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", newFullFileName});
            result = 0;
        } catch (Exception ex) {
            result = -1;
        }
        return result;
    }//convertTxtPDF method

    /*
     * Convert Text file to pdf
     */
    private synchronized boolean convertTextfileToPDF(String fullFileName, String newFullFileName) {
        // Writes each line of the text file as its own justified paragraph. Returns false when the
        // file doesn't exist and true after writing or on an exception.
        Document pdfDoc = null;
        File file = new File(fullFileName);
        FileInputStream iStream = null;
        DataInputStream in = null;
        InputStreamReader is = null;
        BufferedReader br = null;
        try {
            pdfDoc = new Document();

            PdfWriter.getInstance(pdfDoc, new FileOutputStream(newFullFileName));
            pdfDoc.open();
            pdfDoc.setMarginMirroring(true);
            pdfDoc.setMargins(36, 72, 108, 180);
            pdfDoc.topMargin();

            Font normal_font = new Font();
            Font bold_font = new Font();
            bold_font.setStyle(Font.BOLD);
            bold_font.setSize(10);
            normal_font.setStyle(Font.NORMAL);
            normal_font.setSize(10);
            // A blank paragraph heads the page; the two 10-point fonts are only used for that
            // paragraph.
            pdfDoc.add(new Paragraph("\n", normal_font));
            if (file.exists()) {
                iStream = new FileInputStream(file);
                in = new DataInputStream(iStream);
                is = new InputStreamReader(in);
                br = new BufferedReader(is);
                String strLine;

                while ((strLine = br.readLine()) != null) {
                    // A newline is added after each line so empty lines still take vertical space.
                    Paragraph para = new Paragraph(strLine + "\n");
                    para.setAlignment(Element.ALIGN_JUSTIFIED);
                    pdfDoc.add(para);
                }

                pdfDoc.close();
            } else {
                return false;
            }
        } catch (Exception e) {
            return true;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
                if (in != null) {
                    in.close();
                }
                if (iStream != null) {
                    iStream.close();
                }
            } catch (IOException ie) {

            }
        }
        return true;
    }//convertTextfileToPDF method

    /**
     * Prints a PDF with the external viewer's print-to option onto the queue tied to the site
     * code. Lookups share one new SQL work unit, which is rolled back on failure. Returns the exit
     * code, or -1 when anything throws.
     */
    public synchronized int sumatraPDFPrint(String fullFileName, String siteCode) {
        int result = -1;
        SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
        try {
            sqlWorkUnit.begin();
            ZPayDevice device = null;
            PrintQueue printQueue = null;
            PrintServerDataBean printServerData = new PrintServerDataBean(sqlWorkUnit);
            PrintServer printServer = printServerData.getAllPrintServers().get(0);
            try {
                ZPayDeviceDataBean deviceData = new ZPayDeviceDataBean(sqlWorkUnit);
                device = deviceData.getZPayDeviceByName(siteCode);
                PrintQueueDataBean printQueueData = new PrintQueueDataBean(sqlWorkUnit);
                // Any failure here leaves the queue null; building the command below then throws,
                // which reaches the outer catch and the rollback.
                printQueue = printQueueData.getPrintQueue(printServer.getKey(), device.getMobileServiceQueueNo());

            } catch (Exception e) {
                ;
            }

            String[] cmd = {"C:\\GS4\\bin\\SumatraPDF.exe", "-print-to", printQueue.getQueueName(), fullFileName};
            result = runCommand(cmd);
        } catch (Exception ex) {
            sqlWorkUnit.rollbackOnEnd();
        } finally {
            try {
                // end is always called, so the work unit is closed after both success and
                // rollback.
                sqlWorkUnit.end();
            } catch (DataAccessException e) {
                log.error("Error closing SqlWorkUnit in sumatraPDFPrint", e);
            }
        }
        return result;
    }//the end of sumatraPDFPrint method            

    /**
     * Prints through the reader's "/t" option on its default printer and returns the exit code, or
     * -1 on an exception.
     */
    public int adobePDFPrint(String fullFileName, String siteCode) {
        int result = -1;
        try {
            String[] cmd = {"C:\\Program Files (x86)\\Adobe\\Acrobat Reader DC\\Reader\\AcroRd32.exe", "/t", fullFileName};
            result = runCommand(cmd);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when processing the PDF with Adobe: " + ex.getMessage());
            }
        }
        return result;
    }//the end of adobePDFPrint method            

    /**
     * Prints the PDF with PDFtoPrinter; returns 1990 if PDFtoPrinter is not installed
     */
    public int pdfToPrinter(String fullFileName, String siteCode, String pageRange) {
        // Looks up the site's queue when a site code is given, then runs the PDF print tool with
        // optional queue and page range. An exit of -1 is retried once after 2 seconds. Returns
        // the exit code, 1990 when the tool is missing, or -1 when anything throws.
        int result = -1;
        SqlWorkUnit sqlWorkUnit = SqlWorkUnit.requiresNew();
        try {
            sqlWorkUnit.begin();

            ZPayDevice device = null;
            PrintQueue printQueue = null;

            PrintServerDataBean printServerData = new PrintServerDataBean(sqlWorkUnit);
            PrintServer printServer = printServerData.getAllPrintServers().get(0);
            try {
                // With no site code the queue stays null, and the tool prints to its default
                // printer.
                if (!StrUtil.isEmpty(siteCode)) {
                    ZPayDeviceDataBean deviceData = new ZPayDeviceDataBean(sqlWorkUnit);
                    device = deviceData.getZPayDeviceByName(siteCode);
                    PrintQueueDataBean printQueueData = new PrintQueueDataBean(sqlWorkUnit);
                    printQueue = printQueueData.getPrintQueue(printServer.getKey(), device.getMobileServiceQueueNo());
                }
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception when obtaining PrintQueue for SiteCode: " + ex.getMessage());
                }
            }

            if (SystemProperties.getInstance().isExtremeLoggingEnabled() && log.isDebugEnabled()) {
                log.debug("About to send the job to PDFtoPrinter");
            }
            String pdfToPrinterFileName = "C:\\GS4\\bin\\PDFtoPrinter.exe";
            File pdfToPrinterFile = new File(pdfToPrinterFileName);
            if (pdfToPrinterFile.exists()) {
                List<String> cmdList = new ArrayList<>();
                cmdList.add(pdfToPrinterFileName);
                cmdList.add(fullFileName);
                // The queue argument is added only when both the queue and its name are present.
                if (printQueue != null && printQueue.getQueueName() != null) {
                    cmdList.add(printQueue.getQueueName());
                }
                if (!StrUtil.isEmpty(pageRange) && !"none".equalsIgnoreCase(pageRange)) {
                    cmdList.add("pages=" + pageRange);
                }
                String[] cmd = cmdList.toArray(new String[0]);

                result = runCommand(cmd);
                // Only -1, an interrupted wait in runCommand, triggers the retry; other nonzero
                // exits are returned as they are.
                if (result == -1) {
                    //give a second chance                    
                    Thread.sleep(2000);
                    result = runCommand(cmd);
                }

                if (SystemProperties.getInstance().isExtremeLoggingEnabled() && log.isDebugEnabled()) {
                    log.debug("After sending the job to PDFtoPrinter: " + result);
                }
            } else {
                result = 1990;
            }
        } catch (Exception ex) {
            // An exception marks the work unit for rollback; the finally block then ends it.
            sqlWorkUnit.rollbackOnEnd();
            if (log.isDebugEnabled()) {
                log.debug("Exception when PdfToPrinter: " + ex.getMessage());
            }
        } finally {
            try {
                sqlWorkUnit.end();
            } catch (DataAccessException e) {
                log.error("Error closing SqlWorkUnit in pdfToPrinter", e);
            }
        }
        return result;
    }//the end of calling PDFtoPrinter from GS4 to print out                        

    /**
     * Finishes a printed cloud job: stamps user info on the print record, rewrites the spool for
     * the user, scales cost by copies, moves the upload into the jobs directory, and saves the
     * cloud job's status and print-job key. With no print name, only WAITING_FOR_PRINTNAME is
     * saved. READY jobs with several copies then get one extra cloud job per added copy.
     */
    public synchronized void handleCloudPrintName(PrintJob printedPJ, CloudPrintJob cloudPrintJob, String fullFileName, CloudPrintJobDataBean cloudPrintJobDataBean, boolean printWithOption) {
        int copies = 1;
        CloudPrintJobStatus cloudPrintJobStatus = cloudPrintJob.getStatus();
        // If the work below throws before a new key is known, this stored key is what gets saved
        // again.
        int printJobKey = cloudPrintJob.getPrintjobKey();
        try {
            //get either the printer name (PrintName or Page Title) and the fileName
            printedPJ = updatePrintJobUserInfo(printedPJ, cloudPrintJob.getSiteCode(),
                    cloudPrintJob.getPrintName(), cloudPrintJob.getPassCode(), cloudPrintJob.getFileName(), cloudPrintJob.getPageRange(), cloudPrintJob.getKey());

            // The early return skips the final save block, so the print-job key is left as stored.
            if (StrUtil.isEmpty(cloudPrintJob.getPrintName())) {//change the status to waiting for printing                
                cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
                cloudPrintJob.setStatus(CloudPrintJobStatus.WAITING_FOR_PRINTNAME);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                cloudPrintJobDataBean.persist(cloudPrintJob);
                return;
            } else {
                //add the secure print entries depending on the printer vendor
                copies = cloudPrintJob.getCopies();
                // Copies were read just before this call, because updateSecureUser resets the
                // stored cloud job to one copy.
                boolean success = updateSpoolUserInfo(printedPJ, cloudPrintJob, cloudPrintJob.getCopies());
                //the print job may still carry a single copy
                if (copies > 1 && printedPJ.getCopies() == 1) {
                    // Cost is multiplied only while the record still shows one copy: 2 copies at
                    // 1.20 give 2.40.
                    printedPJ.setTotalCost(printedPJ.getTotalCost().multiply(copies));
                    printedPJ.setCopies(copies);
                    printedPJ = new PrintJobDataBean().persist(printedPJ);
                }

                //now move the file to Upload\Jobs location
                Path fromPath = Paths.get(fullFileName);
                // The target follows the jobs-directory rule "PTJ<key>_<fileName>"; the move
                // result is not checked.
                Path toPath = Paths.get("C://inetpub//wwwroot//Upload//Jobs\\PTJ" + printedPJ.getKey() + "_" + cloudPrintJob.getFileName());
                moveFileWithRetry(fromPath, toPath);

                //Update the CloudPrintJob status
                printJobKey = printedPJ.getKey();                
                // A failed spool rewrite rejects the job. Otherwise option-printed jobs become
                // PRE_PROCESSED and the rest become READY.
                if (!success) {
                    cloudPrintJobStatus = CloudPrintJobStatus.REJECTED_EXCEPTION;
                } else {
                    if (printWithOption) {
                        cloudPrintJobStatus = CloudPrintJobStatus.PRE_PROCESSED;
                    } else {
                        cloudPrintJobStatus = CloudPrintJobStatus.READY;
                    }
                }

            }
        } catch (Exception ex) {
            cloudPrintJobStatus = CloudPrintJobStatus.REJECTED_EXCEPTION;
        }
        try {
            // The stored record is reloaded before the final save, so only key, status and time
            // come from this method.
            cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
            cloudPrintJob.setPrintjobKey(printJobKey);
            cloudPrintJob.setStatus(cloudPrintJobStatus);
            cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
            cloudPrintJobDataBean.persist(cloudPrintJob);
            // Extra copies are only created for READY jobs, using the count read before
            // updateSecureUser changed it.
            if (CloudPrintJobStatus.READY == cloudPrintJobStatus) {
                if (copies > 1) {
                    this.handleMultipleCopies(cloudPrintJob, copies);
                }
            }
        } catch (Exception exSave) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when saving CloudPrintJob: " + exSave.getMessage());
            }
        }
    }//handleCloudPrintName method

    /**
     * Creates copies - 1 new cloud jobs that share the submit ID, print job key and settings; each
     * one is READY with one copy and its own new key. Example: copies 3 makes two jobs. The first
     * exception stops any further ones.
     */
    private void handleMultipleCopies(CloudPrintJob originalCloudPrintJob, int copies) {
        try {
            int counter = 1;
            while (counter < copies) {
                counter++;
                CloudPrintJob cloudJob = new CloudPrintJob();
                CloudPrintJobDataBean cloudPrintJobDataBean = new CloudPrintJobDataBean();
                cloudJob.setColor(originalCloudPrintJob.isColor());
                cloudJob.setCopies(1);
                cloudJob.setDuplex(originalCloudPrintJob.isDuplex());
                cloudJob.setFileName(originalCloudPrintJob.getFileName());
                cloudJob.setFileSizeKB(originalCloudPrintJob.getFileSizeKB());
                cloudJob.setOrigFileName(originalCloudPrintJob.getOrigFileName());
                cloudJob.setPageRange(originalCloudPrintJob.getPageRange());
                cloudJob.setPassCode(originalCloudPrintJob.getPassCode());
                cloudJob.setPrintName(originalCloudPrintJob.getPrintName());
                cloudJob.setSiteCode(originalCloudPrintJob.getSiteCode());
                // Each key comes from getNextCloudPrintJobID, taken just before the job is saved.
                int nextCloudJobID = cloudPrintJobDataBean.getNextCloudPrintJobID();
                cloudJob.setSubmitID(originalCloudPrintJob.getSubmitID());
                cloudJob.setKey(nextCloudJobID);
                cloudJob.setPrintjobKey(originalCloudPrintJob.getPrintjobKey());
                cloudJob.setStatus(CloudPrintJobStatus.READY);
                cloudJob = cloudPrintJobDataBean.persist(cloudJob);
            }
        } catch (Exception xeroxCopiesEx) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to handle Xerox copies: " + xeroxCopiesEx.toString());
            }
        }
    }//the end of handleMultipleCopies method

    /**
     * Returns true for vendor codes 3 and 10, and for code 1 only when copies is above 1. With no
     * usable queue, the code is 8 and the result is false.
     */
    private boolean specialMultipleCopies(CloudPrintJob cloudPrintJob, int copies) {
        boolean xCopies = false;
        try {
            ZPayDevice cloudPrinter = new ZPayDeviceDataBean().getZPayDeviceByName(cloudPrintJob.getSiteCode());
            PrintQueue securePRINTQueue = null;
            int securePRINTVendor = 8;
            try {
                if (cloudPrinter != null && cloudPrinter.getMobileServiceQueueNo() > 1) {
                    securePRINTQueue = new PrintQueueDataBean().getPrintQueueNo(cloudPrinter.getMobileServiceQueueNo());
                    // Here any code above 0 replaces the default, whereas updateSecureUser only
                    // takes codes above 1.
                    if (securePRINTQueue != null && securePRINTQueue.getSecurePrintVendor() > 0) {
                        securePRINTVendor = securePRINTQueue.getSecurePrintVendor();
                    }
                }
            } catch (Exception e) {
            }
            //xerox and xerox gpd always, vendor 1 only with multiple copies
            if (3 == securePRINTVendor || 10 == securePRINTVendor) {
                xCopies = true;
            } else if (1 == securePRINTVendor) {
                if (copies > 1) {
                    xCopies = true;
                }
            }
        } catch (Exception exXeroxCopies) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when Trying to find if Cloud Printer is for Xerox and has copies: " + exXeroxCopies.toString());
            }
        }
        return xCopies;
    }//the end of specialMultipleCopies method

    /**
     * Returns true without touching the spool when the job's queue is missing or has vendor code
     * 0. Otherwise returns updateSecureUser's result, and false on an exception.
     */
    private boolean updateSpoolUserInfo(PrintJob printJob, CloudPrintJob cloudPrintJob, int copies) {
        PrintQueue printQueue = null;
        boolean result = false;
        try {
            printQueue = new PrintQueueDataBean().getPrintQueue(printJob.getPrintServerKey(), printJob.getQueueNo());
            if (printQueue == null) {
                result = true;
            } else if (printQueue.getSecurePrintVendor() == 0) {
                result = true;
            } else {
                result = updateSecureUser(printJob, cloudPrintJob, copies);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception updating Spool User Info: " + ex.getMessage());
            }
        }
        return result;
    }//the end of updateSpoolUserInfo method     

    /**
     * Find out if the Spool File is updated by Xerox for password printing
     *
     * @param file
     * @return
     */
    private boolean isXeroxSpool(File file) {
        // Returns true at the first line that contains the "@PJL XCPT " prefix; a read error gives
        // false.
        boolean isXerox = false;
        try {
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine() && !isXerox) {
                String line = scanner.nextLine();
                if (line.contains("@PJL XCPT ")) {
                    isXerox = true;
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("isXeroxSpool Exception when trying see if it is Xerox " + e.toString());
            }
        }
        return isXerox;
    }//the end of isXeroxSpool method

    /**
     * Vendor code 3: unless sending to print management, swaps the no-save disposition block for a
     * password block holding the encoded pass code. It then swaps the cloud login for the print
     * name, raises the XML copies value above 1, and switches color to grayscale for
     * black-and-white requests.
     */
    private InputStream addXeroxSecurePrintEntries(InputStream is, PrintJob printJob, String printName, String passCode, boolean duplex, int copies, boolean color, boolean sendingToPrintMgmt) {
        try {
            if (!sendingToPrintMgmt) {
                // The search text must match byte for byte, including the tabs and the system line
                // separator between its three lines.
                String searchStr = "@PJL XCPT \t\t<job-save-disposition syntax=\"collection\">"
                        + System.lineSeparator()
                        + "@PJL XCPT \t\t\t<save-disposition syntax=\"keyword\">none</save-disposition>"
                        + System.lineSeparator()
                        + "@PJL XCPT \t\t</job-save-disposition>";
                // The pass code goes through convertPasscodeForXerox, so it must be all digits or
                // that method throws and the catch returns the stream built so far.
                String replacementStr = "@PJL XCPT \t\t<job-password syntax=\"octetString\">" + convertPasscodeForXerox(passCode) + "</job-password>"
                        + System.lineSeparator() + "@PJL XCPT \t\t<job-password-encryption syntax=\"keyword\">xerox-simple-1</job-password-encryption>";
                byte[] search = searchStr.getBytes();
                byte[] replace = replacementStr.getBytes();
                is = new ReplacingInputStream(is, search, replace);
            }

            String userNameSearch = SystemProperties.getInstance().getNetzcorepayCloudLogin();
            String userNameReplace = printName;
            byte[] searchUserName = userNameSearch.getBytes("UTF-8");
            byte[] replaceUserName = userNameReplace.getBytes("UTF-8");
            is = new ReplacingInputStream(is, searchUserName, replaceUserName);

            //now xerox needs 1 more thing, number of copies
            if (copies > 1) {
                // Only a copies element holding exactly 1 is raised; other values are left alone.
                String searchCopiesStr = "<copies syntax=\"integer\">1</copies>";
                String replacementCopiesStr = "<copies syntax=\"integer\">" + copies + "</copies>";
                byte[] searchCopies = searchCopiesStr.getBytes();
                byte[] replaceCopies = replacementCopiesStr.getBytes();
                is = new ReplacingInputStream(is, searchCopies, replaceCopies);
            }

            //now xerox needs color
            if (!color) {
                String searchColorStr = "<color-effects-type syntax=\"keyword\">color</color-effects-type>";
                String replacementColorStr = "<color-effects-type syntax=\"keyword\">monochrome-grayscale</color-effects-type>";
                byte[] searchColor = searchColorStr.getBytes();
                byte[] replaceColor = replacementColorStr.getBytes();
                is = new ReplacingInputStream(is, searchColor, replaceColor);
            }
        } catch (Exception exXeroxSP) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while adding Xerox: " + exXeroxSP.getMessage());
            }
        }
        return is;
    }//the end of addXeroxSecurePrintEntries   

    /**
     * Parses space-separated hex tokens into bytes: "0A FF" gives {10, -1}, because the cast keeps
     * the low 8 bits.
     */
    private static byte[] convertToByteArray(String str) {
        String[] strArray = str.split(" ");
        byte[] byteArray = new byte[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            int value = Integer.parseInt(strArray[i], 16);
            byteArray[i] = (byte) value;
        }
        return byteArray;
    }//the end of converToByteArray method

    /**
     * Removes spaces and parses each single hex character as its own byte: "1F 2" gives {1, 15,
     * 2}.
     */
    private static byte[] convertToByteArray2(String str) {
        String strClean = str.replace(" ", "");
        String[] strArray = strClean.split("");
        byte[] byteArray = new byte[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            int value = Integer.parseInt(strArray[i], 16);
            byteArray[i] = (byte) value;
        }
        return byteArray;
    }//the end of converToByteArray2 method

    /**
     * Converts an uploaded office file to PDF beside it with convertOffice2PDF. On success the
     * stored name becomes "<name>.pdf" and the upload is deleted. A missing file is saved as
     * FILE_NOT_FOUND, and any result above 0 as REJECTED_EXCEPTION.
     */
    public CloudPrintJob getPDFfromOffice2(CloudPrintJob cloudPrintJob, int key, int queueNo, CloudPrintJobDataBean cloudPrintJobDataBean) {
        try {
            String fileName = Integer.toString(cloudPrintJob.getKey()) + "_" + cloudPrintJob.getFileName();
            String fullFileName = "C:\\CloudPrinting\\UploadedFiles\\" + fileName;
            File file = new File(fullFileName);
            if (!file.exists()) {
                cloudPrintJob.setStatus(CloudPrintJobStatus.FILE_NOT_FOUND);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                return cloudPrintJob;
            }
            FileUtil.checkFileCopy("C://CloudPrinting//UploadedFiles//" + fileName);
            // The converter writes "<key>_<name>.pdf" next to the upload, which matches the
            // renamed record under the upload naming rule.
            int result = convertOffice2PDF(fullFileName, cloudPrintJob.getKey());
            // Only results above 0 count as failure.
            if (result > 0) {
                cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
                cloudPrintJob.setStatus(CloudPrintJobStatus.REJECTED_EXCEPTION);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                return cloudPrintJob;
            }
            // "sheet.xlsx" becomes "sheet.pdf" on the freshly loaded record before it is saved.
            String newFileName = cloudPrintJob.getFileName();
            newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + ".pdf";
            cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
            cloudPrintJob.setFileName(newFileName);
            cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
            deleteFileWithRetry(new File("C://CloudPrinting//UploadedFiles//" + fileName));
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while converting MS file into PDF: " + ex.getMessage());
            }
        }
        return cloudPrintJob;
    }//the end of getPDFfromOffice2 method

    /**
     * Runs the office converter directly, with output and error both discarded, and returns its
     * exit code. It returns 100 when starting the process throws, or when the wait is interrupted,
     * since that exception skips the inner catch and reaches the outer one.
     */
    private int convertOffice2PDF(String fullFileName, int cloudPJID) {
        int result = 100;
        try {
            String newFileName = fullFileName;
            newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + ".pdf";
            List<String> cmd = new ArrayList<>();
            cmd.add("C:\\GS4\\bin\\OfficeToPDF.exe");
            cmd.add(fullFileName);
            cmd.add(newFileName);
            if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                cmd.add("/verbose");
            }
            cmd.add("/print");
            cmd.add("/pdfa");
            Process process = null;
            try {
                //the tool's output is dropped, so a tool that writes much cannot stall on a full pipe
                process = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                process.waitFor();
                // exitValue is read only after waitFor has returned, so the process has ended.
                result = process.exitValue();
            } catch (java.io.IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception when trying to convert " + cloudPJID + " " + e.toString());
                }
            } finally {
                // Explicitly close the streams to ensure file handles are released
                if (process != null) {
                    try {
                        process.getInputStream().close();
                    } catch (java.io.IOException e) {
                    }
                    try {
                        process.getOutputStream().close();
                    } catch (java.io.IOException e) {
                    }
                    try {
                        process.getErrorStream().close();
                    } catch (java.io.IOException e) {
                    }
                    // The process is destroyed after its streams are closed, in every case where
                    // it was started.
                    process.destroy(); // Clean up the process
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Result for converting XLS PDF is " + result + " for Cloud Print Job ID: " + cloudPJID);
            }

        } catch (Exception printExc) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while trying convert Office Document to PDF: " + printExc.getMessage());
            }
        }
        return result;

    }//the end of convertOffice2PDF method

    /**
     * Converts XLS, PPT or DOC files to PDF
     *
     * @param cloudPrintJob
     * @param key
     * @param queueNo
     * @param cloudPrintJobDataBean
     * @return
     */
    public CloudPrintJob getPDFFileForMSDoc(CloudPrintJob cloudPrintJob, int key, int queueNo, CloudPrintJobDataBean cloudPrintJobDataBean) {
        // Same flow as getPDFfromOffice2, but conversion goes through convertOfficeToPDF and
        // runCommand, which also log the tool's error output; a missing upload is logged before
        // FILE_NOT_FOUND is saved.
        try {
            String fileName = Integer.toString(cloudPrintJob.getKey()) + "_" + cloudPrintJob.getFileName();
            String fullFileName = "C:\\CloudPrinting\\UploadedFiles\\" + fileName;
            File file = new File(fullFileName);
            if (!file.exists()) {
                if (log.isDebugEnabled()) {
                    log.debug("File " + fileName + " is not found!");
                }
                cloudPrintJob.setStatus(CloudPrintJobStatus.FILE_NOT_FOUND);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                return cloudPrintJob;
            }
            FileUtil.checkFileCopy("C://CloudPrinting//UploadedFiles//" + fileName);
            // As in the other office flow, any result above 0 rejects the job; 0 and -1 carry on
            // to the rename.
            int result = convertOfficeToPDF(fullFileName, cloudPrintJob.getKey());
            if (result > 0) {
                cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
                cloudPrintJob.setStatus(CloudPrintJobStatus.REJECTED_EXCEPTION);
                cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                return cloudPrintJob;
            }
            String newFileName = cloudPrintJob.getFileName();
            newFileName = newFileName.substring(0, newFileName.lastIndexOf(".")) + ".pdf";
            cloudPrintJob = cloudPrintJobDataBean.getCloudPrintJob(cloudPrintJob.getKey());
            cloudPrintJob.setFileName(newFileName);
            cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
            deleteFileWithRetry(new File("C://CloudPrinting//UploadedFiles//" + fileName));
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception while converting MS file into PDF: " + ex.getMessage());
            }
        }
        return cloudPrintJob;
    }//the end of getPDFFileForMSDoc method   



}//the end of class PrintFile
