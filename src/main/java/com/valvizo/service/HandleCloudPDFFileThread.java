/*
 * Downloads one cloud print job's PDF into a per-job file under the home directory's CloudJobs
 * folder, prints it, deletes it and reports the outcome through the agent channel. run calls
 * handleCloudPDFFile, which checks the link with a HEAD request, saves the body through
 * saveUrltoFile and saveToFile, and advances the service account's last job key. It then hands the
 * file to masterPdfToPrinter, once per attached queue or once for the job's own queue.
 * masterPdfToPrinter picks among javaPrintSimple (Java Print Service), printPDFDoc (PDFBox) and
 * printWithOption (an external tool run by runCommand), based on file size, form content and
 * settings. Print methods return int codes where a value above 1 means failure, and a print
 * failure or an uncaught exception after download leads to a failure notice instead of the
 * user-name update.
 */
package com.valvizo.service;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.connector.client.eprintit.data.PrintJobWatcher;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.PrintQueueState;
import com.valvizo.util.FileUtil;
import com.valvizo.util.StrUtil;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.Sides;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the job data handed in by the constructor; callers start the thread so run executes apart
 * from the caller, and no field is reset, so one instance serves one job.
 */
public class HandleCloudPDFFileThread extends Thread {

	private static final Logger log = LoggerFactory
			.getLogger(HandleCloudPDFFileThread.class);

	String downloadLink;
	String siteID;
	/**
	 * Used only in log messages and the failure text; run passes jobInfo.getJobID() as the job id
	 * to handleCloudPDFFile, so this field and the job info can differ if the caller supplied
	 * different values.
	 */
	Integer jobId;
	/**
	 * This same object arrives in handleCloudPDFFile as securePrintQueue, so both names there
	 * refer to one queue; it supplies the queue number, the LOG_ONLY state and the attached
	 * printer list.
	 */
	PrintQueue printQueue;
	PrintServer printServer;
	AgentToGTXChannel agentToGTXChannel;
	/**
	 * printPDFDoc reads this field directly, not a parameter, for the job id, user name and page
	 * range.
	 */
	ZprintJobInfo jobInfo;
	MobileServiceAccount mService;

	public HandleCloudPDFFileThread(String downloadLink, String siteID,
			Integer jobId, PrintQueue printQueue, PrintServer printServer,
			AgentToGTXChannel agentToGTXChannel, ZprintJobInfo jobInfo,
			MobileServiceAccount mService) {

		this.downloadLink = downloadLink;
		this.siteID = siteID;
		this.jobId = jobId;
		this.printQueue = printQueue;
		this.printServer = printServer;
		this.agentToGTXChannel = agentToGTXChannel;
		this.jobInfo = jobInfo;
		this.mService = mService;
	}

	public void run() {
		// Used memory is total minus free heap, sampled before and after the job so the finally
		// block can estimate what the job consumed; allocations by other threads are included in
		// the difference.
		long startMemory = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		try {
			this.handleCloudPDFFile(this.downloadLink, this.siteID,
					this.jobInfo.getJobID(), this.printQueue, this.printServer,
					this.agentToGTXChannel, this.jobInfo, this.mService);
		} catch (Exception exceptionHandleCloudPDF) {
			// Catching here keeps an unexpected error from ending the thread with an uncaught
			// exception; handleCloudPDFFile already catches most failures itself and notifies the
			// channel.
			log.error("Critical exception in HandleCloudPDFFileThread for JobID: " + jobId + 
					" - " + exceptionHandleCloudPDF.getMessage(), exceptionHandleCloudPDF);
			// Fail-safe: Log error but don't crash entire service
		} finally {
			// Suggest garbage collection when the job used a lot of memory
			long endMemory = Runtime.getRuntime().totalMemory()
					- Runtime.getRuntime().freeMemory();
			long memoryUsed = endMemory - startMemory;
			// 50 * 1024 * 1024 is 52,428,800 bytes; a job that grew used heap by 80 MB logs "80MB"
			// and requests a collection, while a shrink gives a negative value and does nothing.
			if (memoryUsed > 50 * 1024 * 1024) { // If we used more than 50MB memory
				if (SystemProperties.getInstance().isCloudLogging()){
				    log.debug("Large memory usage detected (" + (memoryUsed / 1024 / 1024) + 
						"MB) for JobID: " + jobId + " - requesting garbage collection");
                }
				System.gc();
			}
		}
	}

	/**
	 * Steps run in a fixed order: make the folder, wait, check the link, download, update the last
	 * job key, print, delete the file, then report. Returning early when the link is not ready
	 * still advances the job key first, and any exception escaping the outer try sends a failure
	 * notice.
	 */
	private void handleCloudPDFFile(String downloadLink, String siteID,
			Integer jobId, PrintQueue securePrintQueue, PrintServer printServer,
			AgentToGTXChannel agentToGTXChannel, ZprintJobInfo jobInfo,
			MobileServiceAccount mService) {

		String currentHomeDir = SystemProperties.getHomeDirectory()
				.getAbsolutePath();

		// Test to see if the CloudJobs directory exists. if not, then create a
		// new directory
		try {
			// createDirectories does nothing when the folder exists and creates missing parents;
			// failures are only logged, and a missing folder then makes the later file write fail.
			Files.createDirectories(Paths.get(currentHomeDir + "//CloudJobs"));
		} catch (Exception exNewDir) {
			if (log.isDebugEnabled()) {
				log.debug("Ex when trying to create dir: "
						+ exNewDir.toString());
			}
		}

		try {
			Files.createDirectories(Paths.get(currentHomeDir + "//CloudJobs"));
		} catch (Exception exNewDir) {
			if (log.isDebugEnabled()) {
				log.debug("Ex when trying to create dir: "
						+ exNewDir.toString());
			}
		}
		// The file name comes from the job id alone, e.g. job 42 gives <home>/CloudJobs/42_.pdf;
		// two threads given the same id would write the same file.
		String fullFileName = currentHomeDir + File.separator + "CloudJobs" + File.separator + jobId + "_.pdf";

		try {

			// Short pause before downloading the file
			Thread.sleep(500);

			boolean savedFile = false;

			try {
				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.warn("Just before Saving the file: " + fullFileName
							+ " for download link of: " + downloadLink);
				}

				// new URL throws for a malformed link, and doesURLExist throws ClassCastException
				// for a non-HTTP scheme; both land in the catch below, which deletes any partial
				// file and tries the download once more after two seconds.
				URL url = new URL(downloadLink);
				boolean goodURL = doesURLExist(url);
				// Only a 200 reply to the HEAD request counts as ready; anything else, including a
				// redirect because redirects are not followed, ends the job here with nothing
				// printed.
				if (!goodURL) {
					if (log.isDebugEnabled()) {
						log.warn("Download File is not ready for the current JobKey: "
								+ jobInfo.getJobID());
					}

					try {
						if (SystemProperties.getInstance().isExtremeLoggingEnabled()||SystemProperties.getInstance().isCloudLogging()) {
							log.debug("Service Last Job Key: "
									+ mService.getLastJobKey()
									+ " Current JobKey: " + jobInfo.getJobID());
						}
						// The key only moves forward: with last key 100, job 98 leaves it at 100
						// while job 105 stores 105 and pushes the account to the channel. If
						// reading or comparing throws, the catch stores the current job's key
						// unconditionally.
						if (jobInfo.getJobID() > mService.getLastJobKey()) {
							mService.setLastJobKey(jobInfo.getJobID());
							agentToGTXChannel.updateMobileServiceAccount(mService);
						}
					} catch (Exception exJK) {
						if (log.isDebugEnabled()) {
							log.debug("Exception: " + exJK.toString());
						}
						mService.setLastJobKey(jobInfo.getJobID());
						agentToGTXChannel.updateMobileServiceAccount(mService);
						if (log.isDebugEnabled()) {
							log.debug("Just saved the last jobKey");
						}
					}

					return;
				}

				// Save the file and verify to make sure it has saved. Try
				// multiple times
				saveUrltoFile(downloadLink, fullFileName);
				// saveUrltoFile swallows its own errors, so a failed download is detected only
				// through this check, not through an exception.
				savedFile = FileUtil.checkFileCopy(fullFileName);

				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					if (savedFile) {
						log.warn("File was saved. " + fullFileName);
					} else {
						log.warn("File was NOT saved. " + fullFileName);
					}
				}

				if (!savedFile) {
					if (SystemProperties.getInstance().isExtremeLoggingEnabled()||SystemProperties.getInstance().isCloudLogging()) {
						log.warn("Checking again if the file was saved: "
								+ fullFileName);
					}

					// This re-runs the same check without downloading again.
					savedFile = FileUtil.checkFileCopy(fullFileName);

					if (SystemProperties.getInstance().isExtremeLoggingEnabled()||SystemProperties.getInstance().isCloudLogging()) {
						if (savedFile) {
							log.warn("File was saved second time. "
									+ fullFileName);
						} else {
							log.warn("File was NOT saved second time either. "
									+ fullFileName);
						}
					}

				}

			} catch (Exception ex) {
				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.warn("In the Exception area of File Save : "
							+ ex.toString());
				}

				// The catch path removes whatever file exists, then makes exactly one more
				// download attempt; its outcome is logged at warn level whatever the logging
				// settings.
				File fileToDelete = new File(fullFileName);
				if (fileToDelete.exists()) {

					deleteFileWithRetry(new File(fullFileName));

				}

				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.warn("In the Exception area sleeping for 2 sec");
				}
				// Sleep 2 sec
				Thread.sleep(2000);

				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.warn("In the Exception area Trying to save the file again");
				}
				saveUrltoFile(downloadLink, fullFileName);

				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.warn("In the Exception area. Checking if the file was saved");
				}
				savedFile = FileUtil.checkFileCopy(fullFileName);

				if (savedFile) {
					log.warn("In the Exception area. File was saved second time. "
							+ fullFileName);
				} else {
					log.warn("In the Exception area. File was NOT saved second time either. "
							+ fullFileName);
				}

			}

			try {
				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.debug("Service Last Job Key: "
							+ mService.getLastJobKey() + " Current JobKey: "
							+ jobInfo.getJobID());
				}
				// The job key is advanced here whether or not the file was saved, using the same
				// forward-only rule as above.
				if (jobInfo.getJobID() > mService.getLastJobKey()) {
					mService.setLastJobKey(jobInfo.getJobID());
					agentToGTXChannel.updateMobileServiceAccount(mService);
				}
			} catch (Exception exJK) {
				if (log.isDebugEnabled()) {
					log.debug("Exception: " + exJK.toString());
				}
				mService.setLastJobKey(jobInfo.getJobID());
				agentToGTXChannel.updateMobileServiceAccount(mService);
				if (log.isDebugEnabled()) {
					log.debug("Just saved the last jobKey");
				}
			}

			// return if the file was not processed or saved.
			if (!savedFile) {

				if (log.isDebugEnabled()) {
					log.debug("File for Cloud Job ID: " + jobInfo.getJobID()
							+ " is not saved or processed.");
				}

				// This return skips printing, deletion and any channel notice, so no failure
				// notice is sent for an unsaved file.
				return;
			}

			// if the secure PRINT Queue has PDF MasterPrinters attached to it,
			// then send it to those printers.
			List<String> queueKeyArray = securePrintQueue.getAttachedPrinters();
			// codes above 1 are the print methods' failures (see masterPdfToPrinter)
			boolean printFailed = false;

			// With attached printers the job's own queue is not printed to; each attached queue
			// receives the job separately.
			if (queueKeyArray != null && queueKeyArray.size() > 0) {

				if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.debug("Secure PRINT Queue has " + queueKeyArray.size());
				}

				for (String printQueueStr : queueKeyArray) {

					// Entries are split on the dash: "Q-12" gives queue 12 on this print server.
					// An entry without a dash or with a non-numeric second part throws, which
					// jumps to the outer catch and a failure notice, skipping the remaining queues
					// and the file deletion.
					String queueNoStr = printQueueStr.split("-")[1];
					int queueNo = Integer.parseInt(queueNoStr);
					PrintQueue printQueue = agentToGTXChannel.getPrintQueue(
							printServer.getKey(), queueNo);

					if (log.isDebugEnabled()) {
						log.debug("Sending file to MasterPrinter for the attached queue: "
								+ jobId);
					}
					// A failure on one queue does not stop the loop; any single result above 1
					// marks the whole job failed.
					if (masterPdfToPrinter(fullFileName, jobInfo, printServer,
							printQueue) > 1) {
						printFailed = true;
					}

				}

			} else {

				if (SystemProperties.getInstance().isCloudLogging()){
					   log.debug("Sending file to Printer:"+this.printQueue.getQueueNo()
							   +"|PrintServer:"+this.printQueue.getPrintServerKey()+
							   "|CloudJobID:"+jobId+"|UserName:"+jobInfo.getUserName()+
							   "|FileName:"+ jobInfo.getFileName().replace(".pdf", ""));
                }

				 // A failure on the default queue still lets the file be deleted; it is reported
				 // below as a failure, not as a printed job.
				 try { printFailed = masterPdfToPrinter(fullFileName, jobInfo, printServer, securePrintQueue) > 1; 
				 } catch(Exception ex) {
				 	printFailed = true;
				 }

			}

			// Remove the downloaded file
			File fileToDelete = new File(fullFileName);
			if (fileToDelete.exists()) {
				deleteFileWithRetry(fileToDelete);
			}
			// a failed print goes to GTX as a job that could not be processed (catch below)
			if (printFailed) {
				// Throwing here lands in the outer catch, which logs and sends the failure notice
				// instead of the success update below.
				throw new IOException("Printing failed for JobID: " + jobId);
			}

			// if the printer is log only then continue
			try {
				// A log-only queue returns before any success update is sent; the file is already
				// deleted by this point.
				if (this.printQueue.getPrintQueueState().equals(
						PrintQueueState.LOG_ONLY)) {
					return;
				}

				// For Xerox printers the job is updated once per copy.

				if (StrUtil.isEmpty(jobInfo.getPrinterVendor())) {

					agentToGTXChannel.updatePrintJobUserName(jobInfo,
							printServer, securePrintQueue.getQueueNo(),
							siteID, true, jobId);

				} else {
					// For the vendor named in this comparison with more than one copy, the success
					// update is sent once per copy, e.g. 3 copies give 3 updates; one copy or any
					// other vendor gives a single update.
					if ("Xerox".equalsIgnoreCase(jobInfo.getPrinterVendor())) {
						if (jobInfo.getCopies() > 1) {
							for (int i = 0; i < jobInfo.getCopies(); i++) {
								agentToGTXChannel.updatePrintJobUserName(
										jobInfo, printServer,
										securePrintQueue.getQueueNo(), siteID,
										true, jobId);
							}
						} else {
							agentToGTXChannel.updatePrintJobUserName(jobInfo,
									printServer, securePrintQueue.getQueueNo(),
									siteID, true, jobId);
						}
					} else {
						agentToGTXChannel.updatePrintJobUserName(jobInfo,
								printServer, securePrintQueue.getQueueNo(),
								siteID, true, jobId);
					}
				}

			} catch (Exception exUserUpdate) {

				// The User Update exception should be only a warning - it
				// should not
				// interfere or cause any exceptions or deletion of the file
				if (log.isDebugEnabled()) {
					log.warn("Exception when trying to update the Cloud Print Print Name for PDF "
							+ exUserUpdate.toString());
				}

			}

			if (SystemProperties.getInstance().isExtremeLoggingEnabled()||SystemProperties.getInstance().isCloudLogging()){
				log.debug("Sent request to update the user to : "
						+ jobInfo.getUserName());
			}

		} catch (Exception saveEx) {
			log.error("Critical exception when processing cloud PDF file for JobID: " + jobId +
					", User: " + jobInfo.getUserName() + " - " + saveEx.getMessage(), saveEx);
			
			try {
				// Notify GTX that the job could not be processed
				if (agentToGTXChannel != null && jobInfo != null) {
					// The notice passes false where the success path passes true, and puts the job
					// info's device id where the success path passes siteID.
					agentToGTXChannel.updatePrintJobUserName(jobInfo,
							printServer, this.printQueue.getQueueNo(),
							jobInfo.getDeviceID(), false, jobInfo.getJobID());
				}
			} catch (Exception notifyEx) {
				log.error("Failed to notify GTX of job processing failure: " + 
						notifyEx.getMessage());
			}
		}

	}

	private static boolean doesURLExist(URL url) throws IOException {
		// setFollowRedirects is a static, JVM-wide switch, so this call also turns off redirect
		// following for every later HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection httpURLConnection = null;

		try {
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("HEAD");
			httpURLConnection
					.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");

			int responseCode = httpURLConnection.getResponseCode();

			// A HEAD request fetches only headers, so readiness is checked without transferring
			// the PDF; a 404 or 302 returns false, while network errors throw to the caller.
			return responseCode == HttpURLConnection.HTTP_OK;
		} finally {
			// Always disconnect the HttpURLConnection
			if (httpURLConnection != null) {
				try {
					httpURLConnection.disconnect();
				} catch (Exception e) {
					log.warn("Error disconnecting HttpURLConnection", e);
				}
			}
		}
	}

	/**
	 * Errors from opening or reading the stream are logged and swallowed, so the caller must
	 * verify the file afterwards; the try-with-resources closes the stream even when saveToFile
	 * fails.
	 */
	private void saveUrltoFile(String urlPrint, String fullFileName) {

		try {
			URL url = new URL(urlPrint);

			try (InputStream inputStream = url.openStream()) {
				saveToFile(inputStream, fullFileName);
			}
		} catch (Exception ex) {
			log.error("Exception saving ValviZo Cloud File from " + urlPrint + 
					" to " + fullFileName + ": " + ex.getMessage(), ex);
		}

	}

	// save uploaded file to new location
	private void saveToFile(InputStream uploadedInputStream,
			String uploadedFileLocation) {

		// FileOutputStream creates or truncates the target, so a retry overwrites an earlier
		// partial file. The loop copies in chunks of up to 64 KB until read returns -1 at end of
		// stream, so a 150 KB body needs at least three reads before the -1.
		try (OutputStream out = new FileOutputStream(new File(
				uploadedFileLocation))) {
			int read = 0;
			byte[] bytes = new byte[64 * 1024]; // 64 KB buffer

			while ((read = uploadedInputStream.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			log.error("Error saving file to " + uploadedFileLocation, e);
		} finally {
			if (uploadedInputStream != null) {
				try {
					uploadedInputStream.close();
				} catch (IOException e) {
					log.warn("Error closing input stream", e);
				}
			}
		}

	}

	/**
	 * Makes one delete plus up to ten retries one second apart, about ten seconds at most.
	 * Files.delete throws when the file is missing or cannot be removed, and any throw leaves
	 * through the catch, which only logs at debug level and ends the retries.
	 */
	private void deleteFileWithRetry(File toDelete) {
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

					if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
						log.debug("deleteFileWithRetry: did not delete file " + toDelete.getName());
					}

				} else {
					if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
						log.debug("deleteFileWithRetry: deleted file " + toDelete.getName());
					}

				}
			} else {
				if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
					log.debug("deleteFileWithRetry: No file to be deleted" + toDelete.getName());
				}

			}

		} catch (Exception Ex) {
			if (log.isDebugEnabled()) {
				log.debug("Exception: while trying to delete file "
						+ toDelete.getName());
			}
		}
	}

	/**
	 * Returns an int code: 1 from a working javaPrintSimple, 18 from a failed one, 10 when loading
	 * or any unguarded step throws, and -1 after a PDFBox print or a tool error; otherwise it
	 * returns the tool's exit code. The caller treats only values above 1 as failure, so -1, 0 and
	 * 1 all count as printed.
	 */
	int masterPdfToPrinter(
            String fullFileName,
            ZprintJobInfo jobInfo,
            PrintServer printServer, PrintQueue printQueue) {
		
		int result = -1;
		PDDocument document = null;

        try {

            if (SystemProperties.getInstance().isCloudLogging()){
                log.debug("About to send CloudJobID:"+jobInfo.getJobID()+"|UserName:"+jobInfo.getUserName()+"|FileName:"+ jobInfo.getFileName().replace(".pdf", ""));
            }
			
			// Route selection: 1 by default, 99 when the document has a form, 0 when the file
			// exceeds 10 MB (overriding 99), and direct simple printing above 50 MB. Options 1 and
			// 99 make the same calls and differ only in log text.
			int printingWithOption = 1;
			// Loading here also acts as a parse check: a file PDFBox cannot read throws and yields
			// 10 before any printing.
			document = Loader.loadPDF(new File(fullFileName));
			
			// Safe AcroForm check - wrap in try-catch to handle corrupted PDFs
			boolean hasAcroForm = false;
			try {
				hasAcroForm = document.getDocumentCatalog().getAcroForm() != null;
			} catch (Exception e) {
				log.warn("Error checking AcroForm for JobID: " + jobInfo.getJobID() + " - " + e.getMessage());
			}
			
			if (hasAcroForm) {
				printingWithOption = 99;
			}
			
			// Check file size for memory management
			File currentFile = new File(fullFileName);
			// Integer division truncates: a 50.9 MB file gives 50, which passes the 10 MB byte
			// test but not the 50 MB test, so it takes option 0 instead of the direct path; a 60
			// MB file gives 60 and is printed directly.
			long fileSizeMB = currentFile.length() / (1024 * 1024);
			
			// If file is large (>10MB), use optimized printing approach
			if (currentFile.length() > 10 * 1024 * 1024) { // 10MB
				if (SystemProperties.getInstance().isCloudLogging()) {
					log.debug("Large PDF file detected ("+fileSizeMB+"MB) for JobID: "+jobInfo.getJobID()+" - optimizing for memory efficiency");
				}
				printingWithOption = 0; // Use simpler printing method for large files
				
				// For very large files (>50MB), use direct file printing to avoid memory issues
				if (fileSizeMB > 50) {
					if (SystemProperties.getInstance().isCloudLogging()) {
						log.debug("Very large PDF file ("+fileSizeMB+"MB) - using direct file printing to avoid memory issues");
					}
					try {
						result = javaPrintSimple(jobInfo.getFileName(), fullFileName, printQueue.getQueueName(), jobInfo);
						// Returning here skips the option branches; the finally block still closes
						// the loaded document.
						return result;
					} catch (Exception ex) {
						log.error("Direct printing failed for large file, falling back to standard processing: " + ex.getMessage());
						// Continue with standard processing as fallback
					}
				}
			} else {
				// Smaller files
				if (jobInfo.getCopies() == 1 && jobInfo.isDuplex()) {
					// For one duplex copy this sets option 1, which also replaces 99 for a form
					// PDF, e.g. a 2 MB form with one copy and duplex goes through option 1.
					try {
						printingWithOption = 1;
					} catch (Exception exFileSize) {
						if (log.isDebugEnabled()) {
							log.debug("Exception checking file size: "+exFileSize.toString());
						}
					}
				}
			}

			if (printingWithOption == 0) {
				if (StrUtil.isEmpty(jobInfo.getPrinterVendor())) {
					result = javaPrintSimple(jobInfo.getFileName(), fullFileName, printQueue.getQueueName(), jobInfo);
					if (SystemProperties.getInstance().isExtremeLoggingEnabled() && result != 1) {
						log.debug("Result from Print with Option 0-3 is " + result + "for " + jobInfo.getJobID());
					}
				} else {
					if ("Xerox".equalsIgnoreCase(jobInfo.getPrinterVendor())) {
						// For that vendor the simple print is sent once per copy, and result keeps
						// only the last call's code; with 0 copies the loop never runs and result
						// stays -1.
						for (int i = 0; i < jobInfo.getCopies(); i++) {
							result = javaPrintSimple(jobInfo.getFileName(),
									fullFileName, printQueue.getQueueName(), jobInfo);
							if (SystemProperties.getInstance().isExtremeLoggingEnabled() && result != 1) {
								log.debug("Result from Print with Option 0-1 is " + result
										+ "for " + jobInfo.getJobID());
							}
						}
						
					} else {
						result = javaPrintSimple(jobInfo.getFileName(),
								fullFileName, printQueue.getQueueName(), jobInfo);
						if (SystemProperties.getInstance().isExtremeLoggingEnabled() && result != 1) {
							log.debug("Result from Print with Option 0-2 is "
									+ result + "for " + jobInfo.getJobID());
						}
					}

				}

			} else if (printingWithOption == 1) {

				if (SystemProperties.getInstance().isCloudLogging()){
				    log.debug("Sending jobs to Printer with PrintOption of 1: " + jobInfo.getJobID());
                }

				try {

					// The PostScript setting picks the external tool; otherwise PDFBox prints
					// through printPDFDoc. Any exception from either is swallowed and leaves
					// result at -1, which the caller does not count as a failure.
					if (SystemProperties.getInstance().isSupportPostScript()) {

						log.debug("Sending jobs to Printer with PrintOption of 1: " + jobInfo.getJobID());

						result = printWithOption(printQueue.getQueueName(),
								jobInfo.getCopies(), jobInfo.isColor(),
								jobInfo.getPageRange(), jobInfo.isDuplex(),
								fullFileName);
					} else {

						log.debug("Sending jobs to PCL6 Printer with PrintOption of 1: " + jobInfo.getJobID());

						result = printPDFDoc(jobInfo.getFileName(),
								fullFileName, printQueue.getQueueName(),
								jobInfo.getCopies(), jobInfo.isDuplex(),
								jobInfo.isColor());

					}

				} catch (Exception ex) {

				}

				if (SystemProperties.getInstance().isExtremeLoggingEnabled() && result != 1) {
					log.debug("Result from Print with Option 1 is " + result
							+ "for " + jobInfo.getJobID());
				}

			} else {
				if (log.isDebugEnabled()) {
					log.debug("Sending jobs to Printer with PrintOption of 99: " + jobInfo.getJobID());
				}

				try {

					if (SystemProperties.getInstance().isSupportPostScript()) {

						log.debug("Sending jobs to  Printer with PrintOption of 99: " + jobInfo.getJobID());

						result = printWithOption(printQueue.getQueueName(),
								jobInfo.getCopies(), jobInfo.isColor(),
								jobInfo.getPageRange(), jobInfo.isDuplex(),
								fullFileName);
					} else {

						log.debug("Sending jobs to PCL6 Printer with PrintOption of 99: " + jobInfo.getJobID());
						result = printPDFDoc(jobInfo.getFileName(),
								fullFileName, printQueue.getQueueName(),
								jobInfo.getCopies(), jobInfo.isDuplex(),
								jobInfo.isColor());

					}

				} catch (Exception ex) {

				}

				if (SystemProperties.getInstance().isExtremeLoggingEnabled() && result != 1) {
					log.debug("Result from Print with Option 99 is " + result
							+ "for " + jobInfo.getJobID());
				}

			}

			// The summary is built only when debug logging is on and the code is a failure value,
			// e.g. a colour duplex job with 2 copies returning 18 logs "Color, Duplex, copies: 2
			// and the result is 18".
			if (result > 1 && log.isDebugEnabled()) {

				// Add additional information when unable to process the job
				String infoStr = "Unable to process CloudJob with option: ";
				if (jobInfo.isColor()) {
					infoStr += " Color";
				} else {
					infoStr += " BW";
				}

				if (jobInfo.isDuplex()) {
					infoStr += ", Duplex";
				} else {
					infoStr += ", Simplex";
				}

				infoStr += ", copies: " + jobInfo.getCopies();

				infoStr += " and the result is " + result + " for "
						+ jobInfo.getUserName() + " and for "
						+ jobInfo.getFileName().replace(".pdf", "");

				log.debug(infoStr);
			}
		
			log.debug("After sending CloudJobID:" + jobInfo.getJobID()+"|UserName:"+jobInfo.getUserName()+"|FileName"+ jobInfo.getFileName()+ "|Result:"+result );
					
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.debug("Exception when sending CloudJobID:" + jobInfo.getJobID()+
						  "|UserName:"+jobInfo.getUserName()+ "|FileName"+ jobInfo.getFileName()+
						  "|Exception:"+ex.getMessage());
			}

			// 10 is this method's own code for anything thrown here, including a load failure; it
			// is above 1, so the caller marks the job failed.
			result = 10;

		} finally {
			if (document != null) {
				try {
					document.close();
				} catch (IOException e) {
					log.warn("Error closing PDDocument for JobID: " + jobInfo.getJobID(), e);
				}
			}
		}

		return result;
	}

	/**
	 * Sends the raw file bytes to a Java Print Service with the AUTOSENSE flavor, leaving the
	 * service to recognise the format. Returns 1 once print returns and 18 on any exception,
	 * including an empty service list, where ps[0] throws.
	 */
	private int javaPrintSimple(String fileName, String fullFileName, String printerName, ZprintJobInfo jobInfo) {
		int result = 1;
		
		try (FileInputStream fileInputStream = new FileInputStream(fullFileName)) {
			
			// Create a Doc Flavor (a representation of the data format of the
			// file to print)
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
     
			// Attribute set for the print request
			PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
     
			// Find a print service to utilize with the Doc Flavor
			PrintService ps[] = PrintServiceLookup.lookupPrintServices(flavor,
					aset);
     
			// The attribute set is still empty at lookup, so services are filtered by flavor only;
			// job name and copies are added afterwards just for the print call.
			int printnbr = 0;
			// An empty printer name, or one matching no service, selects index 0, the first
			// service found.
			if (!StrUtil.isEmpty(printerName)) {
				printnbr = getPrinterNumber(printerName, ps);
			}
     
			DocPrintJob pj = ps[printnbr].createPrintJob();
     
			if (pj != null && pj.getPrintService() != null) {
				if (log.isDebugEnabled()) {
					log.debug("Print Service name is "
							+ pj.getPrintService().getName());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Unable to find a Print Service.");
				}
			}
     
			// Create a set of doc-level print attributes (a list of
			// specific settings for the print job)
			HashDocAttributeSet has = new HashDocAttributeSet();
     
			// Create a Doc (an interface that serves as a wrapper for
			// the flavor and data
			Doc doc = new SimpleDoc(fileInputStream, flavor, null);
     
			// Create a job listener and associated it with the print job
			PrintJobWatcher pjListener = new PrintJobWatcher(pj);
     
			String printJobName = fileName;
			if (!StrUtil.isEmpty(jobInfo.getUserName())) {
				// With a user name the job is titled user_jobID, e.g. user "u1" and job 42 give
				// "u1_42"; otherwise the file name is used.
				printJobName = jobInfo.getUserName() + "_" + jobInfo.getJobID();
			}
			aset.add(new JobName(printJobName, null));
			aset.add(new Copies(jobInfo.getCopies()));
			pj.print(doc, aset);
			
		} catch (Exception ex) {
			log.error("Exception in javaPrintSimple for " + fileName + ": " + ex.getMessage(), ex);
			result = 18;
		}

		return result;
	}

	/**
	 * Linear, case-insensitive name search: services ["Office", "Lab"] and name "lab" give 1,
	 * while "Hall" finds nothing and falls back to 0 instead of -1, so callers get a usable index
	 * unless the array is empty.
	 */
	private int getPrinterNumber(String printerName, PrintService[] ps) {
		int printerNum = -1;

		boolean found = false;
		int counter = 0;

		while (!found && (counter < ps.length)) {
			PrintService mps = ps[counter];
			if (mps.getName().equalsIgnoreCase(printerName)) {
				printerNum = counter;
				found = true;
			} else {
				counter++;
			}
		}

		if (printerNum > -1) {
			return printerNum;
		} else {
			return 0;
		}
	}

	/**
	 * Prints through PDFBox with copies, duplex, the job's page range and the job name. If
	 * printing throws, it falls back to javaPrintSimple, which is also tried if loading fails. The
	 * result stays -1 after a PDFBox print that works.
	 */
	private int printPDFDoc(String fileName, String fullFileName,
			String printerName, int copies, boolean duplex, boolean colour)
			throws Exception {
		int result = -1;

		File fileToPrint = new File(fullFileName);
		PDDocument document = null;

		try {
			document = Loader.loadPDF(fileToPrint);

			// Lookup with a null flavor and null attributes lists every service; the name match
			// picks one, else the first.
			PrintService[] services = PrintServiceLookup.lookupPrintServices(
					null, null);

			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPrintService(services[getPrinterNumber(printerName,
					services)]);

			// tempFileName names the job from the id, e.g. job 42 gives "42_.pdf"; the JobName
			// attribute replaces it with user_jobID when a user name exists.
			String tempFileName = jobInfo.getJobID() + "_.pdf";

			printerJob.setPageable(new PDFPageable(document));
			printerJob.setJobName(tempFileName);

			PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
			attributes.add(new Copies(copies));

			String printJobName = tempFileName;
			if (!StrUtil.isEmpty(jobInfo.getUserName())) {
				printJobName = jobInfo.getUserName() + "_" + jobInfo.getJobID();
			}

			attributes.add(new JobName(printJobName, null));

			if (duplex) {
				attributes.add(Sides.DUPLEX);
			} else {
				attributes.add(Sides.ONE_SIDED);
			}

			// "none" or an empty range prints all pages; a value PageRanges cannot parse throws,
			// which the outer catch turns into a javaPrintSimple attempt.
			if (!StrUtil.isEmpty(jobInfo.getPageRange()) && !"none".equalsIgnoreCase(jobInfo.getPageRange())) {
				attributes.add(new PageRanges(jobInfo.getPageRange()));
			}

            try {
				printerJob.print(attributes);
            }
			catch (Exception exception) {
				// A failed PDFBox print falls back to the simple path, whose code (1 or 18)
				// replaces -1.
				try {
					log.debug("Using printPDFDoc-javaPrintSimple for " + jobInfo.getUserName() + " and the JobInfo:" + jobInfo.getJobID());
					int simpleJavaPrintResult = javaPrintSimple(fileName, fullFileName, printerName, jobInfo);
					log.debug("Result from printPDFDoc-javaPrintSimple: " + simpleJavaPrintResult);
					result = simpleJavaPrintResult;
				}
				catch (Exception ExJavaSimplePrint){
					log.debug("Exception in printPDFDoc-javaPrintSimple: " + exception.toString());
				}
			}

		}

		catch (Exception ex) {
			// Try once more to print the document the simple way.
			log.debug("Exception: " + ex.getMessage());
			log.debug("Trying to print the old way...");
			try {
				result = javaPrintSimple(jobInfo.getFileName(), fullFileName,
						printerName, jobInfo);
			} catch (Exception exRunPDF) {
				result = 10;
			}
		} finally {

			if (document != null) {
				try {
					document.close();
				} catch (IOException e) {
					log.warn("Error closing PDDocument for " + fileName, e);
				}

			}

		}

		return result;
	}

	/**
	 * Builds the command for the bundled tool. Duplex is sent as 2 for two-sided and 1 for
	 * one-sided; color is 1 or 0. Copies are left out when 0 or less, and a page range is sent
	 * as -pages. Returns the tool's exit code, or -1 on error.
	 */
	private int printWithOption(String printQueueName, int copies,
			boolean color, String pages, boolean duplex, String fullFileName) {

		int result = -1;

		try {
			String currentHomeDir = SystemProperties.getHomeDirectory()
					.getAbsolutePath();
			// an argument list, so a path or printer name with spaces stays one argument
			List<String> cmd = new ArrayList<>();
			cmd.add(currentHomeDir
					+ File.separator + "bin" + File.separator + "sendPDFtoPrinter.exe");
			// Example: queue "Office 2", 2 copies, duplex, mono and pages "1-3" give, after the
			// tool path, -file=<path> -printername=Office 2 -copies=2 -duplex=2 -color=0
			// -pages=1-3.
			cmd.add("-file=" + fullFileName);

			if (!StrUtil.isEmpty(printQueueName)) {
				cmd.add("-printername=" + printQueueName);
			}

			if (copies > 0) {
				cmd.add("-copies=" + copies);
			}

			if (duplex) {
				cmd.add("-duplex=2");
			} else {
				cmd.add("-duplex=1");
			}

			if (color) {
				cmd.add("-color=1");
			} else {
				cmd.add("-color=0");
			}

			if (!StrUtil.isEmpty(pages) && !"none".equalsIgnoreCase(pages)) {
				cmd.add("-pages=" + pages);
			}

			if (SystemProperties.getInstance().isExtremeLoggingEnabled()){
				log.debug("CMD to Printer: " + String.join(" ", cmd));
			}

			// An IOException from starting the tool is caught below and leaves result at -1.
			result = runCommand(cmd.toArray(new String[0]));

		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.debug("Exception: " + ex.toString());
			}

		}

		return result;
	}


	private int runCommand(String[] command) throws IOException {
		int returnValue = -1;

		Process process = null;

		try {
			// The output is dropped and stderr is read while the tool runs, so neither pipe can
			// fill up and block it.
			process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

			// readLine returns null only when the tool closes stderr, normally at exit, so this
			// loop blocks until then and waitFor afterwards returns promptly.
			try (InputStream stderr = process.getErrorStream();
				 InputStreamReader isr = new InputStreamReader(stderr);
				 BufferedReader br = new BufferedReader(isr)) {

				String line = null;
				while ((line = br.readLine()) != null) {
					log.error("<ERROR> " + line);
				}
			}
			process.waitFor();

			// The exit value is passed up unchanged; exit codes 0 and 1 are not above 1 and so
			// count as success, while 2 or more counts as failure.
			returnValue = process.exitValue();

		} catch (InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception when executing cmd: " + e.getMessage());
			}
			// Restoring the interrupt flag lets callers further up see the interruption; the
			// method then returns -1.
			Thread.currentThread().interrupt();
		} finally {
			// Always destroy the process
			if (process != null) {
				try {
					// destroy has no effect after a normal exit; after an interruption it stops
					// the tool so it does not keep running.
					process.destroy();
				} catch (Exception e) {
					log.warn("Error destroying process", e);
				}
			}
		}

		return returnValue;
	}

}
