package com.valvizo.archive;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.extended.ListStringData;
import com.valvizo.printer.IPrinter;
import com.valvizo.printer.PrinterFactory;
import com.valvizo.service.AgentService;
import com.valvizo.system.SystemProperties;
import com.valvizo.util.FileUtil;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps this agent's on-disk job archive and the entries GTX holds for it in step: archiving,
 * listing, re-queueing and purging archived spool files.
 */
public class JobArchiveManager {

  private static final Logger log = LoggerFactory.getLogger(JobArchiveManager.class);

  /**
   * Archives a job's spool files. If retrieving the spool files fails, the printer is
   * reopened and the retrieval is tried once more.
   * 
   * 
   * @param printQueue The printQueue with the job to archive.
   * @param printJob The job to archive.
   * @param printer The printer to read the spool files from.
   * @param agentToGTXChannel The channel to GTX.
   */
  public void archiveJob(PrintQueue printQueue, PrintJob printJob, IPrinter printer,
        AgentToGTXChannel agentToGTXChannel) {
    // A life span of zero or less means the queue keeps no job history, so nothing is archived.
    if (printQueue.getJobHistoryLifeSpan() > 0) {
      File[] spoolfiles = null;

      // retrieve the spoolfiles from the spooler
      try {
        printer.open(printQueue.getQueueName());
        spoolfiles = printer.getSpoolFiles(printJob.getJobNo());
        printer.close();
        // Each successful read clears the server-busy flag. Two failed reads, or no spool files,
        // set it.
        SystemProperties.getInstance().setServerBusy(false);
      } catch (Exception ex1) {
        try {
          if (printer.isOpen()) {
            printer.close();
          }
          // One retry after a 1.2 s pause, with the printer reopened from scratch.
          Thread.sleep(1200);
          printer.open(printQueue.getQueueName());
          spoolfiles = printer.getSpoolFiles(printJob.getJobNo());
          printer.close();
          SystemProperties.getInstance().setServerBusy(false);
        } catch (Exception ex2) {
          if(printer.isOpen()) {
            printer.close();
          }
          SystemProperties.getInstance().setServerBusy(true);
          log.debug("Exception while trying to get Printer status of " + printQueue.getQueueName());           			
        }
      }

      // store the spoolfiles in the archive folder
      if (spoolfiles != null) {
        JobArchiveFilesystem.storeJobToArchive(printQueue.getPrintServerKey(),
            printQueue.getQueueNo(), printJob.getKey(), spoolfiles, agentToGTXChannel);
      } else {
        // Also reached when the spooler returned no file array without throwing, which sets the
        // busy flag that the successful read had just cleared.
        SystemProperties.getInstance().setServerBusy(true);
        log.debug("Unable to archive for PrintJobID:" + printJob.getKey() + "|JobID:" + 
        		 printJob.getJobNo() + "|FileName:" +   printJob.getDocumentTitle().replace(".pdf", "") + 
        		"|UserName:" + printJob.getUserName() + "|Reason: Server Busy");
      }
    }
  }

  /**
   * Compiles a list of Job Keys from the given start date to present
   * 
   * 
   * @param printServerKey The key of the print server where the jobs were printed from
   * @param queueNo The queue number of the printer where the job was sent to
   * @param archivedSince The date to start compiling the jobs
   * @return ListStringData List of JobKeys
   */
  public ListStringData getJobKeyData(int printServerKey, int queueNo, Date archivedSince) {
    ListStringData jobKeyData = new ListStringData();
    List<String> files =
        JobArchiveFilesystem.getArchiveFileNameList(printServerKey, queueNo, archivedSince);
    for (String filename : files) {
      // Takes the text between the first '-' and the first '.', so "5000-42.3" gives 42. add is
      // called once per file, so a job archived with three spool files is added three times. A
      // name not of that form throws out of this method.
      int jobKey = Integer.parseInt(filename.substring(filename.indexOf('-') + 1, filename
          .indexOf('.')));
      jobKeyData.add(jobKey);
    }

    return jobKeyData;
  }

  /**
   * Re-queues archived jobs.
   * 
   * @param origJobList The list of archived PrintJobs
   * @param targetQueueNo The target queue number, or -1 for each job's original queue
   * @param recharge Whether the requeued jobs are charged again
   * @return The number of jobs re-queued.
   */
  public int reQueueArchivedJobs(List<PrintJob> origJobList,
                                 int targetQueueNo,
                                 boolean recharge) {
    AgentService agentService = AgentService.getInstance();
    int printServerKey = agentService.getPrintServerKey();
    int requeueCount = 0;

    // get the printer
    IPrinter targetPrinter = PrinterFactory.getPrinter(AgentService.getInstance().getPrintSpooler());
    if (targetPrinter == null) {
      log.warn("Could not re-queue selected jobs, failed to open printer.");
      return requeueCount;
    }

    // Archive files are looked up under each job's original queue, whatever the target queue is.
    for (PrintJob printJob : origJobList) {
      // retrieve the original queue spoolfiles
      File[] archiveFiles = JobArchiveFilesystem.getArchivedFilesByJobKey(printServerKey,
                                printJob.getOriginalQueueNo(), printJob.getKey());
      String[] archiveNames = new String[archiveFiles.length];
      StringBuilder archiveNamesDisplay = new StringBuilder();
      for (int pos=0; pos<archiveFiles.length; ++pos) {
        archiveNames[pos] = archiveFiles[pos].getName();
        if (archiveNamesDisplay.length() > 0) {
          archiveNamesDisplay.append(',');
        }
        archiveNamesDisplay.append(archiveNames[pos]);
      }
      
      // add the spool files into the target queue file system
      int newJobId;
      // -1 sends each job back to its own original queue.
      if (targetQueueNo == -1) {
        newJobId = targetPrinter.addSpoolFilesToQueue(printJob,
                                                          recharge,
                                                          printJob.getOriginalQueueNo(),
                                                          archiveFiles);
      }
      else {
        newJobId = targetPrinter.addSpoolFilesToQueue(printJob,
                                                          recharge,
                                                          targetQueueNo,
                                                          archiveFiles);
      }

      // check if the requeue was successful
      if (newJobId > 0) {
        // Only a positive job number counts as re-queued. A failed job does not stop the others.
        log.info("Requeued archive job (" + archiveNamesDisplay + ") " +
                 "as new q" + targetQueueNo + " job " + newJobId);
        requeueCount++;
      }
      else {
        log.warn("Failed to coordinate a successful requeue of " +
                 "archived job (" + archiveNamesDisplay + ") " +
                 "from q" + printJob.getOriginalQueueNo() + " to " +
                 "q" + targetQueueNo);
      }
    }

    return requeueCount;
  }

  /**
   * Purges the archive files of jobs specified by the job keys.
   * 
   * @param jobKeys Keys of the jobs to remove.
   * @param queueNo The printer id that owns the archive.
   * @return The number of successfully removed archive files.
   */
  public int purgeArchiveFiles(int printServerKey, int queueNo,
                               ListStringData jobKeys,
                               AgentToGTXChannel agentToGTXChannel) {
    int purgeCount = 0;

    // The count is of deleted files, not of jobs.
    for (int jobKey : jobKeys.getIntegerList()) {
      // get the archive files for the job
      File[] archivedFiles = JobArchiveFilesystem.getArchivedFilesByJobKey(printServerKey, queueNo, jobKey);

      // remove archive files for the job
      if (archivedFiles != null && archivedFiles.length >= 1) {
        for (File archivedFile : archivedFiles) {
        	log.debug("Purging q" + queueNo + " archive file:" + archivedFile);
	        if (archivedFile.delete()) {
	          purgeCount++;
	        }
	        
	        // send REST service to GTX to remove archive
	        try
	        {
	          // GTX is asked to drop the entry by file name even when the local delete failed.
	          JobArchiveManager.purgeArchivedAgentJob(printServerKey, 
		                                                queueNo, 
		                                                archivedFile.getName());
	        }
	        catch(Exception ex)
	        {
	          if (log.isDebugEnabled()){
	            log.debug("Exception when purging archive job: " + ex.toString());
	          }
	        }
        }	        	
      } else {
    	  log.debug("Unable to find the archiveFiles for JobsKey: " + jobKey);    	  
    	  
    	  // even if the file is not found on the machine,
    	  // Still make the call REST to GTX, in order to make sure 
    	  // DB has been updated.
    	  try
	        {
	          JobArchiveManager.purgeArchivedAgentJob(printServerKey, 
		                                                queueNo, 
		                                                Integer.toString(jobKey));
	        }
	        catch(Exception ex)
	        {
	          if (log.isDebugEnabled()){
	            log.debug("Exception when purging archive job: " + ex.toString());
	          }
	        }    	  	    	  
      }
    }
    return purgeCount;
  }

  /**
   * Purges the archive files older than a given life span for a given queue.
   * 
   * @param queueNo The printer id that owns the archive.
   * @param lifeSpanInMs How long archive files are kept, in milliseconds.
   * @return The number of successfully removed archive files.
   */
  public int purgeExpired(int printServerKey, int queueNo, long lifeSpanInMs,
                          AgentToGTXChannel agentToGTXChannel) {
    int count = 0;

    // get the archive folder and files
    File purgeFolder = JobArchiveFilesystem.getArchiveFolder(printServerKey, queueNo);
    File[] files = purgeFolder.listFiles();

    // remove the expired files
    if (purgeFolder.isDirectory() && files != null) {
      for (File file : files) {
        // With a life span of 86,400,000 ms, a file modified at time t is purged once the clock
        // passes t + 86,400,000. A file exactly at the limit stays.
        if (file.lastModified() + lifeSpanInMs < System.currentTimeMillis()) {
          log.debug("Purging q" + queueNo + " archive file: " + file);
          if (file.delete()) {
            count++;
          }
          
          // send REST service to GTX to remove archive
          try
          {
            // GTX is told of every expired file, whether or not the delete succeeded, with one
            // retry after 200 ms.
            JobArchiveManager.purgeArchivedAgentJob(printServerKey, 
                                                    queueNo, 
                                                    file.getName());
          }
          catch(Exception ex)
          {
          	try
          	{
          		// one more try before giving up
          		Thread.sleep(200);
              JobArchiveManager.purgeArchivedAgentJob(printServerKey, 
                                                    queueNo, 
                                                    file.getName());          		          			
          	}
          	catch(Exception exc)
          	{
              if (log.isDebugEnabled()){
                log.debug("Exception when purging archive job: " + exc.toString());
              }
          	}
          }
        }
      }
    }
    return count;
  }	  	
  
  /**
   * Checks if an archive file name is still existing on the local machine.
   * If the file is non existing, make a call to GTX in order to remove the entry.  
   * 
   * @param queueNo The printer id that owns the archive.
   * @param fileName file name of the archive in the agent 
   */
  public void checkArchivedFile(int printServerKey, int queueNo, String fileName, 
                                AgentToGTXChannel agentToGTXChannel) {
  	
  	// get the archive folder
  	File archiveFolder = JobArchiveFilesystem.getArchiveFolder(printServerKey, queueNo);
  
  	try 
  	{
  		File archivedSpoolFile = new File(archiveFolder.getPath() + "/" + fileName);
  		// Only a missing file leads to a purge request; an existing one is left alone. Any
  		// exception, including one from the retry, ends the method quietly.
  		if (!archivedSpoolFile.exists()) 
  		{
        try
        {
          JobArchiveManager.purgeArchivedAgentJob(printServerKey, 
                                                  queueNo, 
                                                  fileName);            			
        }
        catch(Exception ex)
        {
          Thread.sleep(200);
          JobArchiveManager.purgeArchivedAgentJob(printServerKey, 
                                                  queueNo, 
                                                  fileName);            			      		          		
          
          if (log.isDebugEnabled()){
            log.debug("Exception when purging archive job " + fileName + ": " + ex.toString());
          }
        }
  		}
  	}
  	catch (Exception e) 
  	{}  		
  }

  /**
   * Purges inactive archive folders. 
   * 
   * @param printServerKey The printServerKey that owns the archive.
   * @param queueNoList List of queue numbers to keep
   */
  public void purgeInactiveArchiveFolders(int printServerKey, 
                                          List<Integer> queueNoList) {
    // delete all archive folders on the server whose queue is not in the list
    List<File> queueFolders = JobArchiveFilesystem.getArchiveFolders(printServerKey);
    // Removes the folders of kept queues from the list, leaving only the ones to prune. contains
    // matches because both paths are built from the same server folder and queue number, and File
    // equality compares paths. An empty keep list prunes every queue folder.
    for (int queueNo : queueNoList) {
      File outFolder = JobArchiveFilesystem.getArchiveFolder(printServerKey, queueNo);
      if (queueFolders.contains(outFolder)) {
        queueFolders.remove(outFolder);
      } 
    }
    for (File folder : queueFolders) {
      try {
        FileUtil.pruneFolder(folder, true);
      } 
      catch(IOException ex) { 
        log.info("Failed to delete archive folder: " + folder); 
      }
    }
  }
  
  
	/**
	 * Asks GTX to remove the entry of an archived job file.
	 */
	public static void purgeArchivedAgentJob(int printServerKey, 
	                                         int queueNo, 
	                                         String archiveFileName)
	{
	  String archiveJobPath = "/gtx/agent/service/purgejob";
    String urlStr = "https://" +
        SystemProperties.getInstance().getGTXHostname() +
        ":7770" +
        archiveJobPath;
	  try 
	  {	
	    Client client = Client.create();	    
	    WebResource webResource = client.resource(urlStr);	          
	    FormDataMultiPart multiPart = new FormDataMultiPart();
	    Form form = new Form();
	    
	    multiPart.field("AgentName", 
                      AgentService.getInstance().getPrintServer().getPrintServerName()); 	    
	    
	    ClientResponse response = null;

      try
      {
	      // The first attempt goes to port 7770. Any exception, such as a refused connection,
	      // retries once on the default https port.
	      response = webResource.header("Content-Type", "multipart/form-data") 
	                            .header("serverKey", printServerKey) 
	                            .header("queueNo", queueNo) 
	                            .header("fileName", archiveFileName)	 	                                
	                            .accept("application/json")
	                            .post(ClientResponse.class, multiPart);
      }
      catch (Exception exClient)
      {
        if (log.isDebugEnabled()){
          log.debug("Exception when sending purgejob REST request: " + exClient.toString());
        }
        // retry on the default port
        webResource = client.resource("https://" + 
	        SystemProperties.getInstance().getGTXHostname() +
	        archiveJobPath);
        response = webResource.header("Content-Type", "multipart/form-data") 
                 .header("serverKey", printServerKey) 
                 .header("queueNo", queueNo) 
                 .header("fileName", archiveFileName)                                
                 .accept("application/json")
                 .post(ClientResponse.class, multiPart);	    	
      }	    
	    
	    // Non-OK statuses go unreported. Every failure stays inside this method, so callers never
	    // see an exception from it.
	    if(response == null)
	    {
	      if (log.isDebugEnabled()){
	        log.debug("Response from the Server for purgeJob REST request is null");
	      }
	    }
	    else if(response.getStatus() == Response.Status.OK.getStatusCode())
	    {
	      if (log.isDebugEnabled()){
	        log.debug("Response from the Server is Okay, for sending Archive Job info");
	      }
	    }
	  }
	  catch(Exception ex)
	  {
      if (log.isDebugEnabled()){
        log.debug("Exception when sending archive job info to GTX: " + ex.toString());
      }
	  }
	}	

/**
 * Get all of the current archived file names known to GTX
 **/	
	public static  List<String>  getCurrentArchivedFileNames(int printServerKey, 
	                                                 int queueNo){
	  	  
	  String archiveJobPath = "/gtx/agent/service/archivedjob";
	  
    String urlStr = "https://" +
        SystemProperties.getInstance().getGTXHostname() +
        ":7770" +
        archiveJobPath;
    List<String> fileNames = new ArrayList<String>();
    try {
      Client client = Client.create();
      WebResource webResource = client.resource(urlStr);
      FormDataMultiPart multiPart = new FormDataMultiPart();
      Form form = new Form();      
      multiPart.field("AgentName",
                      AgentService.getInstance().getPrintServer().getPrintServerName());
      ClientResponse response = null;

      try {
        response = webResource.header("Content-Type", "multipart/form-data")
                              .header("serverKey", printServerKey)
                              .header("queueNo", queueNo)
                              .accept("application/json")
                              .post(ClientResponse.class, multiPart);
      }
      catch (Exception exClient){
        if (log.isDebugEnabled()){
          log.debug("Exception when sending purgejob REST request: " + exClient.toString());
        }
        // retry on the default port
        webResource = client.resource("https://" +
            SystemProperties.getInstance().getGTXHostname() +
            archiveJobPath);
        response = webResource.header("Content-Type",
                                      "multipart/form-data")
            .header("serverKey", printServerKey)
            .header("queueNo", queueNo)
            .accept("application/json")
            .post(ClientResponse.class, multiPart);
      }

      if (response == null) {
        if (log.isDebugEnabled()) {
          log.debug("Response from the Server for purgeJob REST request is null");
        }
      }
      else if (response.getStatus() == Response.Status.OK.getStatusCode()) {
        // Expected body: {"filenames":[{"filename":"..."}, ...]}. Entries without a filename are
        // skipped.
        String jsonStr = response.getEntity(String.class);
        JSONObject jsonObject = JSONObject.fromObject(jsonStr);
        
        fileNames = getFilesNames(jsonObject);        
        if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()){
          log.debug("Current Archived Job for ServerKey " + printServerKey  +
          		" and QueueNo " + queueNo + " has " + fileNames.size() + " files.");
        }
      }
    }
    catch(Exception ex)
    {
      if (log.isDebugEnabled()){
        log.debug("Exception when sending archive job info to GTX: " + ex.toString());
      }
    }
	  	  
	  // Empty on any failure or non-OK answer, so an empty list does not tell "no entries" from
	  // "GTX unreachable".
	  return fileNames; 
	}
	
	private static List<String> getFilesNames(JSONObject jResponse){
	  List<String> fileNames = new ArrayList<String>();
	  try {
	    if(jResponse.get("filenames") != null){
	      JSONArray jFileNames = new JSONArray();
	      jFileNames = (JSONArray) jResponse.get("filenames");
	      String fname = null;
	      if(jFileNames.size() > 0){
          for (Object jo : jFileNames) {
            JSONObject jsonObject = (JSONObject) jo;
            if (jsonObject.get("filename") != null) {
              fname = (String) jsonObject.get("filename");
              fileNames.add(fname);
            }
          }
	      }
	    }
	  }
	  catch(Exception e){}
	  
	  // A malformed answer stops the walk and returns the names gathered so far.
	  return fileNames;
	}
/**
 * Removes the GTX entries of archived files that no longer exist on the agent.
 * 
 * @return The number of removed entries.
 */
	public int removeArchivedEntry(PrintServer printServer, int queueNo){
	  int entries = 0;
	  try {
	    List<String> fileNames = getCurrentArchivedFileNames(printServer.getKey(), queueNo);
	    if(fileNames != null && fileNames.size() > 0){
        for (String filename : fileNames) {
          // GTX entries with no local file are purged.
          if(!JobArchiveFilesystem.isThereArchivedFile(printServer.getKey(), queueNo, filename)){
            log.debug("Removed an entry for Server:" + printServer.getKey() + 
                "|QueueNo:" + queueNo + 
                "|FileName:" + filename); 
            purgeArchivedAgentJob(printServer.getKey(), queueNo, filename);
            // Counts requests sent. purgeArchivedAgentJob reports no outcome, so the count does
            // not confirm removal.
            ++entries;
          }  
        }
	    }
	  }
	  catch(Exception e){}
	  
	  return entries;	  
	}
}
