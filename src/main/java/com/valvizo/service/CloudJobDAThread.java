/*
 * Processes one cloud print job on a pool thread. It builds a download link from the account's
 * base URL and the job's ID. It then hands the work to HandleCloudPDFFileThread, waiting a bounded
 * time, or to ClientHelper.handleSecureSpoolFile for spool files. When the account names a second
 * service queue, the PDF job is submitted again for that queue once the first attempt ends.
 * Afterwards the account's last job key is moved forward to this job's ID and saved through the
 * AgentToGTXChannel, changing the passed-in account object in place. Private helpers cover
 * downloading to a file, HEAD checks, deleting with retries, javax.print printing, running
 * commands and rounding.
 */
package com.valvizo.service;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.connector.client.ClientHelper;
import com.valvizo.connector.client.eprintit.data.PrintJobWatcher;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.system.SystemProperties;
import com.valvizo.util.StrUtil;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor sets every reference field, and run reads them, so each instance carries the
 * state for exactly one job.
 */
public class CloudJobDAThread implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(CloudJobDAThread.class);

	private ZprintJobInfo jobInfo;
	private MobileServiceAccount mobileServiceAccount;
	private PrintQueue printQueue = null;
	private PrintServer printServer;
	private AgentToGTXChannel agentToGTXChannel;
	
	/**
	 * Set when the object is built, not when run starts, so the elapsed time logged at the end
	 * includes any time spent waiting in the pool's queue.
	 */
	long startTime = System.currentTimeMillis();
	
	/**
	 * Chooses the PDF branch in run when true and the spool-file branch when false; it starts as
	 * true.
	 */
	boolean pdfDocument = true;
	/**
	 * The job ID and file name are appended straight after this prefix. For job 42 and file
	 * "doc.pdf" the path part becomes "/patron/cloudjob/PTJ42_doc.pdf".
	 */
	private static final String DOWNLOAD_BASE_LINK ="/patron/cloudjob/PTJ";

	/**
	 * Only stores the given references. When debug logging is on, jobInfo and its file name must
	 * be non-null, because the log line calls replace on the file name.
	 */
	CloudJobDAThread(ZprintJobInfo jobInfo, 
			MobileServiceAccount mobileServiceAccount, 
			PrintQueue printQueue,
			PrintServer printServer, 
			AgentToGTXChannel agentToGTXChannel) {
		
		this.jobInfo = jobInfo;
		this.mobileServiceAccount = mobileServiceAccount;
		this.printQueue  = printQueue;
		this.printServer  = printServer;
		this.agentToGTXChannel = agentToGTXChannel;
	
		if (log.isDebugEnabled()) {
			log.debug("Created CloudJobDAThread for " + jobInfo.getFileName().replace(".pdf", "") 
					+ " - will be executed by thread pool");
		}
	}

	 public void run() 
	 {
		  try 
		  { 
				    // Snapshot of the key before any work; the final block compares against it to
				    // decide whether the account must be saved.
				    Integer lastJobKey = mobileServiceAccount.getLastJobKey();			
				    
					// A job without a user name is never printed; the else branch only records its
					// key.
					if (!StrUtil.isEmpty(jobInfo.getUserName())) {
						// URI.create throws IllegalArgumentException on a malformed base URL; the
						// outer catch then logs it, and neither printing nor the key update
						// happens.
						URI baseUri = URI.create(mobileServiceAccount.getBaseURL());
						if (pdfDocument) {
							String downloadLink = "https://" + baseUri + DOWNLOAD_BASE_LINK + jobInfo.getJobID() + "_" + jobInfo.getFileName();
							String printName = jobInfo.getUserName();
							// printName is only used in the debug message below; the job itself
							// still carries the original user name.
							if (!StrUtil.isEmpty(printName) && (printName.equalsIgnoreCase("NetZcoreMobile"))) {
								printName = "ValviZoMobile";
							}
							
							if (log.isDebugEnabled()) {								
								log.debug("Cloud Print Job: " + jobInfo.getFileName().replace(".pdf", "") + " for User " + printName  
										+ " is being processed for ID: " + jobInfo.getJobID());
							}
							
							// A private single-thread executor lets the worker be bounded by a
							// timeout without blocking any shared pool indefinitely.
							ExecutorService executor = Executors.newFixedThreadPool(1);
							Future<?> pdfFuture = executor.submit(new HandleCloudPDFFileThread(downloadLink,
									mobileServiceAccount.getSiteID(), jobInfo.getJobID(),
									printQueue, printServer,
	                                agentToGTXChannel,
									jobInfo,
                                    mobileServiceAccount ));
							try {
								// Blocks for at most 240 seconds. A failure inside the task
								// arrives as an ExecutionException and is logged by the generic
								// catch. In every case the key update below still runs, so a
								// failed job is not retried.
								pdfFuture.get(240, TimeUnit.SECONDS);
								if (SystemProperties.getInstance().isCloudLogging()) {
									log.debug("Successfully processed Cloud PrintJobID: " + jobInfo.getJobID() + " for user: " + jobInfo.getUserName());
								}
							} catch (TimeoutException e) {
								log.warn("Timeout processing Cloud PrintJobID: " + jobInfo.getJobID() + " for user: " + jobInfo.getUserName() + " - cancelling task");
								// cancel(true) interrupts the worker thread; whether the work
								// actually stops depends on the task reacting to interruption.
								pdfFuture.cancel(true);
							} catch (Exception e) {
								log.error("Exception processing Cloud PrintJobID: " + jobInfo.getJobID() + " for user: " + jobInfo.getUserName() + " - " + e.getMessage(), e);
							} finally {
								// Shuts the executor down on every path so its thread does not
								// outlive the job. It waits up to 5 seconds, then forces
								// shutdownNow.
								executor.shutdown();
								try {
									if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
										executor.shutdownNow();
									}
								} catch (InterruptedException e) {
									executor.shutdownNow();
									// Restores the interrupt flag swallowed by awaitTermination,
									// so code further up can still see it; run itself carries on
									// to the next steps.
									Thread.currentThread().interrupt();
								}
							}
							
							
							// Check if we have a second queue to print to
							if (mobileServiceAccount.getSecondServiceQueueNo() > 0) {
								// We have a second print queue
								PrintQueue secondPrintQueue = null;
								// Any lookup failure is logged only at debug level;
								// secondPrintQueue then stays null and the second print is
								// skipped.
								try {
									secondPrintQueue = 
											this.agentToGTXChannel.getPrintQueue(this.printServer.getKey(), mobileServiceAccount.getSecondServiceQueueNo());
									
								} catch (Exception gettingPrintQueue) {
									if (log.isDebugEnabled()) {
										log.debug("Exception when trying to get second default print queue: " + gettingPrintQueue.getMessage());
									}
								}
								if (secondPrintQueue != null) {
									// Need an executor to print the PDF file directly to the second print queue
									ExecutorService secondExecutor = Executors.newFixedThreadPool(1);
									// Same link, job and account as the first submission; only the
									// target queue differs. It has the same 240-second limit and
									// the same shutdown sequence.
									Future<?> secondFuture = secondExecutor.submit(new HandleCloudPDFFileThread(downloadLink,
													mobileServiceAccount.getSiteID(), jobInfo.getJobID(),
													secondPrintQueue, printServer,
				                                    agentToGTXChannel,
													jobInfo,
				                                    mobileServiceAccount ));
									try {
										secondFuture.get(240, TimeUnit.SECONDS);
										if (SystemProperties.getInstance().isCloudLogging()) {
											log.debug("Successfully processed Cloud PrintJobID: " + jobInfo.getJobID() + " for second queue: " + secondPrintQueue.getQueueName());
										}
									} catch (TimeoutException e) {
										log.warn("Timeout processing Cloud PrintJobID: " + jobInfo.getJobID() + " for second queue: " + secondPrintQueue.getQueueName() + " - cancelling task");
										secondFuture.cancel(true);
									} catch (Exception e) {
										log.error("Exception processing Cloud PrintJobID: " + jobInfo.getJobID() + " for second queue: " + secondPrintQueue.getQueueName() + " - " + e.getMessage(), e);
									} finally {
										secondExecutor.shutdown();
										try {
											if (!secondExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
												secondExecutor.shutdownNow();
											}
										} catch (InterruptedException e) {
											secondExecutor.shutdownNow();
											Thread.currentThread().interrupt();
										}
									}
									
								} // if not null
							}  // if have a second queue
							
							try {
								if (SystemProperties.getInstance().isExtremeLoggingEnabled() 
										|| SystemProperties.getInstance().isCloudLogging()) {
									log.debug("Service Last Job Key: " + mobileServiceAccount.getLastJobKey() + " Current JobKey: " + jobInfo.getJobID());
								}
								// Moves the key forward only. If getLastJobKey returns null,
								// unboxing here throws, and the catch sets the key to this job's
								// ID and saves the account at once.
								if (jobInfo.getJobID() > mobileServiceAccount.getLastJobKey()) {
									mobileServiceAccount.setLastJobKey(jobInfo.getJobID());
								}								
							}
							catch(Exception keyException) {
								log.debug("Exception: " + keyException.toString());
								// The catch saves immediately instead of waiting for the final
								// block.
								mobileServiceAccount.setLastJobKey(jobInfo.getJobID());
								this.agentToGTXChannel.updateMobileServiceAccount(mobileServiceAccount);
								log.debug("Just saved the last jobKey");
							}
						
						}
						else {

							// Spool file download path
							String downloadLink = "https://" + baseUri + DOWNLOAD_BASE_LINK + jobInfo.getJobID() + "_" + ".SPL";
						
							if (log.isDebugEnabled() || SystemProperties.getInstance().isCloudLogging()) {								
								log.debug("Print Job: " + jobInfo.getFileName() + " for User " + jobInfo.getUserName()  
										+ " is being processed for Cloud PrintJobID: " + jobInfo.getJobID() );
							}
							
							// Spool jobs run synchronously on this thread with no timeout, and no
							// second queue is tried for them.
							ClientHelper.handleSecureSpoolFile(downloadLink,
									mobileServiceAccount.getSiteID(), jobInfo.getJobID(),
									printQueue, printServer,
	                                agentToGTXChannel, jobInfo,
	                                mobileServiceAccount);
							try {
								if (SystemProperties.getInstance().isExtremeLoggingEnabled() 
										|| SystemProperties.getInstance().isCloudLogging()) {
									log.debug("Service Last Job Key: " + mobileServiceAccount.getLastJobKey() + " Current JobKey: " + jobInfo.getJobID());
								}
								if (jobInfo.getJobID() > mobileServiceAccount.getLastJobKey()) {
									mobileServiceAccount.setLastJobKey(jobInfo.getJobID());
								}
							}
							catch(Exception keyException) {
								log.debug("Exception: " + keyException.toString());
								mobileServiceAccount.setLastJobKey(jobInfo.getJobID());
								this.agentToGTXChannel.updateMobileServiceAccount(mobileServiceAccount);
								log.debug("Just saved the last jobKey");
							}						
						}
					} // if user name is NOT empty
					else {
						// No user name: skip the job but remember its key
						if (SystemProperties.getInstance().isCloudLogging()) {
							log.debug("User name is empty");
						}
						// A job with no user name is never printed, but its key is still stored
						// and saved so the same job is not taken up again. The key only moves
						// forward, so an older job handled late cannot lower it.
						if (jobInfo.getJobID() > mobileServiceAccount.getLastJobKey()) {
							mobileServiceAccount.setLastJobKey(jobInfo.getJobID());
							this.agentToGTXChannel.updateMobileServiceAccount(mobileServiceAccount);
							if (SystemProperties.getInstance().isCloudLogging()) {
								log.debug("Just saved the last jobKey");
							}
						}
					}						

					// Persist the last job key if it advanced
			     	if (mobileServiceAccount.getLastJobKey().intValue() > lastJobKey.intValue()) {
			     		if (SystemProperties.getInstance().isExtremeLoggingEnabled()
								|| SystemProperties.getInstance().isCloudLogging()) {
			     			log.debug("About to update the Last Job Key");
			     		}
		
			            try {
			            	this.agentToGTXChannel.updateMobileServiceAccount(mobileServiceAccount);	              
			            } 
			            catch (Exception updateException) {
			              log.error("Exception while trying to update the Last Job Key: " + updateException.toString(), updateException);
			            }				
			     	}
			     	
			     	if (log.isDebugEnabled()) {
			     		long endTime = System.currentTimeMillis();
		     	        // elapsedTime/1000 is integer division, so 2750 ms becomes 2 before
		     	        // rounding and is logged as "2.0sec".
		     	        long elapsedTime = endTime - startTime;
			     		if (SystemProperties.getInstance().isCloudLogging()) {
			     			log.debug("Ending CloudJob Thread for " + jobInfo.getFileName().replace(".pdf", "") 
			     				+ " after " + round(elapsedTime/1000,3) + "sec");		     		
			     		}
			     	}			     	
				} 
				
				catch (Exception ex) {
					// Catching everything keeps the pool thread alive. Any key update that was not
					// already saved is lost for this job.
					log.error("Exception while handling Cloud Jobs: " + ex.toString(), ex);
				}
	 } // end of run method

	  
	  /**
	   * One delete is followed by up to 10 more attempts, each followed by a one-second sleep,
	   * while the file still exists. Files.delete throws when it fails, which jumps straight to
	   * the catch and ends the retries.
	   */
	  private void deleteFileWithRetry(File toDelete) {
		  try {
			if (toDelete.exists() ) {
				int count = 0;
				Files.delete(toDelete.toPath());
				while (toDelete.exists()  && count < 10) {
					count++;
					Files.delete(toDelete.toPath());
					Thread.sleep(1000);
				}
				if (toDelete.exists()) {			
					if (SystemProperties.getInstance().isExtremeLoggingEnabled()
							|| SystemProperties.getInstance().isCloudLogging()) {
						log.debug("deleteFileWithRetry: did not delete file " + toDelete.getName());
					}			
				}
				else {
					if (SystemProperties.getInstance().isExtremeLoggingEnabled()
							|| SystemProperties.getInstance().isCloudLogging()) {
						log.debug("deleteFileWithRetry: deleted file " + toDelete.getName());
					}					
				}
			}
			else {
				if (SystemProperties.getInstance().isExtremeLoggingEnabled()
						|| SystemProperties.getInstance().isCloudLogging()) {
					log.debug("deleteFileWithRetry: No file to be deleted" + toDelete.getName());
				}
			}
		} catch (Exception Ex) {
			if (log.isDebugEnabled()) {
				log.debug("Exception: while trying to delete file " + toDelete.getName());
			}
		}
	  } 
	  
	  
	  /**
	   * setFollowRedirects is a static setting, so it changes redirect handling for every
	   * HttpURLConnection created afterwards in the JVM. Because redirects are not followed, a 3xx
	   * response returns false. I/O errors propagate to the caller.
	   */
	  private static boolean doesURLExist(URL url) throws IOException {
		    // We want to check the current URL
		    HttpURLConnection.setFollowRedirects(false);
		    // We don't need to get data

		    HttpURLConnection httpURLConnection = null;
		    try {
		      httpURLConnection = (HttpURLConnection) url.openConnection();
		      // HEAD asks only for the status and headers, so no body is transferred. A fixed
		      // browser-style User-Agent header is sent with the request.
		      httpURLConnection.setRequestMethod("HEAD");
		      httpURLConnection
		          .setRequestProperty(
		              "User-Agent",
		              "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
		      int responseCode = httpURLConnection.getResponseCode();

		      // We only accept response code 200
		      return responseCode == HttpURLConnection.HTTP_OK;
		    } finally {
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
	   * Failures, such as a malformed URL or an open error, are logged only when debug is enabled,
	   * and the caller gets no signal that the file is missing.
	   */
	  private void saveUrltoFile(String urlPrint, String fullFileName) {
		  
		 try {
			URL url = new URL(urlPrint);
			saveToFile(url.openStream(), fullFileName);
		 } catch (Exception ex) {
			  if (log.isDebugEnabled()) {
					log.warn("Exception saving ValviZo Cloud File: " + ex.toString());				  
			  }
		 }
	  }
	  
	
		// save uploaded file to new location
		private void saveToFile(InputStream uploadedInputStream, String uploadedFileLocation) {
	 
			// Copies in 8 KB chunks until read returns -1. This method closes the input stream it
			// is given in the finally block. If a read fails midway, the partly written file is
			// left on disk.
			try (OutputStream out = new FileOutputStream(new File(uploadedFileLocation))) {
				int read = 0;
				byte[] bytes = new byte[8192];
	
	 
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
 * Returns 1 when print completes without an exception and 18 on any exception. If no print service
 * supports the flavor, pservices[0] throws, and the result is 18.
 */
private int javaPrintSimple(String fileName, String fullFileName, String printerName, ZprintJobInfo jobInfo) 
{
  int result = 1;
  
  try (
      FileInputStream fileInputStream = new FileInputStream(fullFileName);
      ) 
  {
      DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

      /* Locate the available print services. */
      PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
      // The same attribute set is used for this lookup while still empty, then later filled with
      // the job name and copy count for the print call.
      PrintService[] pservices =  
              PrintServiceLookup.lookupPrintServices(flavor,aset);
      
      int printnbr = 0;
      if (!StrUtil.isEmpty(printerName)) {
		 // With no name given, or no match, index 0 is used, so the first service found receives
		 // the job.
		 printnbr = getPrinterNumber(printerName, pservices);
      }      
      
      /* Create a Print job */
      DocPrintJob pj = pservices[printnbr].createPrintJob();
      
      if (pj == null || pj.getPrintService() == null) {
    	  if (SystemProperties.getInstance().isCloudLogging()) {				
    		  log.debug("Unable to find a Print Service.");
    	  }
      }
      else {
    	  if (SystemProperties.getInstance().isCloudLogging()) {
    		  log.debug("Print Service name is " + pj.getPrintService().getName());	    	
    	  }
      }
      
      new HashDocAttributeSet();
      Doc doc = new SimpleDoc(fileInputStream,flavor,null);
      /*A listener is registered with the print job.*/
      new PrintJobWatcher(pj);


      // For user "u" and job 42 the job name is "u_42"; without a user name the file name is used
      // instead.
      String printJobName = fileName;
      if (!StrUtil.isEmpty(jobInfo.getUserName())) {
       	printJobName = jobInfo.getUserName() + "_" + jobInfo.getJobID();
      }
      // Copies rejects values below 1 with an IllegalArgumentException, so a job with zero copies
      // ends with result 18.
      aset.add(new JobName(printJobName, null));
      
      // Set number of copies to print
      aset.add(new Copies(jobInfo.getCopies()));
      
      /*We call the print method to send a print job.*/
      pj.print(doc, aset); 
  }
  
  catch (Exception ex)
  {
      log.error("Exception in javaPrintSimple for " + fileName + ": " + ex.getMessage(), ex);
      result = 18;
  }  
 	
  return result;
}

/**
 * Case-insensitive linear search that stops at the first match, so among duplicate names the
 * earliest service wins. The method returns 0, not -1, when nothing matches.
 */
private int getPrinterNumber(String printerName, PrintService[] pservices) {
	
	int printerNum = -1;
	boolean found = false;
	
	int counter = 0;
    while (!found && counter < pservices.length ) {
     PrintService ps = pservices[counter];
     if (ps.getName().equalsIgnoreCase(printerName)) {
    	 printerNum = counter; 
    	 found = true;
     }
     counter++;
    }	
	
    if (printerNum > -1) {
    	return printerNum;
    }
    else {
    	return 0;
    }
}


/**
 * Runtime.exec(String) splits the command on whitespace. stderr is read only after the process has
 * exited, and each line is logged at error level. The method returns the exit code, or -1 if
 * interrupted while waiting. The process is destroyed in every case.
 */
private int runPDFCommand(String command) throws java.io.IOException {
	
	int rt = -1;
	Process p = null;
	try {
		p = Runtime.getRuntime().exec(command);
		p.waitFor();
		
		// handle error stream
		try (
		 InputStream stderr = p.getErrorStream();
         InputStreamReader isr = new InputStreamReader(stderr);
         BufferedReader br = new BufferedReader(isr);
		
		) {
			String line = null;
	        while ((line = br.readLine()) != null)
	          log.error("<ERROR> " + line);
		}
		rt = p.exitValue();
	}
	catch (InterruptedException ie) {
		if (log.isDebugEnabled()) {
			log.debug("Exception when executing cmd: " + ie.getMessage());
		}
		// (always a good practice in InterruptedException)
		Thread.currentThread().interrupt();
	}
  finally {
    if (p != null) {
      try {
        p.destroy();
      } catch (Exception e4) {
        log.warn("Error destroying process", e4);
      }
    }
  }    
  
  return rt;	
} 


/**
 * Follows the same steps and return values as runPDFCommand: exit code on completion, -1 on
 * interruption, stderr lines logged as errors.
 */
private int runCommand(String command) throws java.io.IOException {
	
	int rt = -1;
	Process p = null;
	try {
		p = Runtime.getRuntime().exec(command);
		p.waitFor();
		
		// handle error stream
		try (
		 InputStream stderr = p.getErrorStream();
         InputStreamReader isr = new InputStreamReader(stderr);
         BufferedReader br = new BufferedReader(isr);) {
			String line = null;
	        while ((line = br.readLine()) != null)
	          log.error("<ERROR> " + line);
		}
		rt = p.exitValue();
	}
	catch (InterruptedException ie) {
		if (log.isDebugEnabled()) {
			log.debug("Exception when executing cmd: " + ie.getMessage());
		}
		// (always a good practice in InterruptedException)
		Thread.currentThread().interrupt();
	}
  finally {
    if (p != null) {
      try {
        p.destroy();
      } catch (Exception e4) {
        log.warn("Error destroying process", e4);
      }
    }
  }    
  
  return rt;	
}


// Method to round a number
double round(double value, int places) {
    // A negative scale is rejected because setScale would otherwise round to tens, hundreds and so
    // on.
    if (places < 0) throw new IllegalArgumentException();
 
    // Going through Double.toString keeps the decimal digits as printed. 2.675 rounds HALF_UP to
    // 2.68, whereas new BigDecimal(2.675) holds 2.67499… and would give 2.67.
    BigDecimal bd = new BigDecimal(Double.toString(value));
    bd = bd.setScale(places, RoundingMode.HALF_UP);
    return bd.doubleValue();
}

}
