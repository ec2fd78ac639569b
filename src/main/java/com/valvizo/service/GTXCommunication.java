/*
 * Runs a background loop that wakes every NAPTIME_SECONDS, or sooner through wakeMeUp, and settles
 * this print server's pending job work with GTX through service.agentToGTXChannel. Each pass first
 * handles jobs marked for redirect, then archived jobs waiting to be requeued, then archived jobs
 * waiting to be purged. Each process method reports failure by returning false after sleeping 60
 * seconds itself. run then retries most of these steps once after a further 60-second sleep. The
 * abortThread and isSleeping flags coordinate the loop with callers on other threads, so that an
 * interrupt only ever cuts into a nap.
 */
package com.valvizo.service;

import com.valvizo.agent.AgentPrintJobManager;
import com.valvizo.archive.JobArchiveManager;
import com.valvizo.extended.ListStringData;
import com.valvizo.extended.ServerQueue;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.DequeueActionType;
import com.valvizo.value.JobArchive;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Thread directly, so callers start it with start() and stop it through abort() rather
 * than through an executor.
 */
public class GTXCommunication extends Thread{
	
	private static final Logger log = LoggerFactory.getLogger(GTXCommunication.class);

    //Sleep for 2 seconds
    private static final int NAPTIME_SECONDS = 2;
    
    /**
     * A reference to the enclosing Delivery Agent object.
     */
    private AgentService service;
	
	/**
     * Used to indicate to 
     * the thread when it should die and exit.
     */
    private volatile boolean abortThread = false;
    
    /**
     * Indicates when the thread is sleeping.  
     * If it is, then waking it up can work.
     * If not, then waking it up will cause things 
     * to get out of sync.
     */
    private volatile boolean isSleeping = true;	
	
	/**
     * Constructor
     *
     */
    public GTXCommunication(AgentService service) {
        // Naming the thread lets it be found by name in a thread dump or through
        // Thread.getAllStackTraces().
        super("GTXCommunication");
        this.service = service;
    }
	
    /**
     * Sets the flag before checking isSleeping, so a loop that is mid-pass exits at its next while
     * check instead of being interrupted inside a GTX call.
     */
    public void abort() {
        abortThread = true;
        if (isSleeping) {
            interrupt();
        }
    }
    
    /**
     * Does nothing while a pass is running, so the wake-up is lost rather than queued; the next
     * pass then starts when the normal two-second nap ends.
     */
    public void wakeMeUp() {
        if (isSleeping) {
            interrupt();
        }
    }

    /**
     * The host check is made once, before the loop, so a change of print server name or local
     * hostname is not seen until the thread is restarted.
     */
    public void run(){
    
    	// Whether the Agent runs on the same host as GTX
    	boolean agentGTXOntheSameServer = true;
    	// Comparison ignores case, so "PRINT01" and "print01" count as the same host and the extra
    	// redirect step is skipped.
    	if (!service.getPrintServer().getPrintServerName().equalsIgnoreCase(SystemProperties.getInstance().getLocalHostname())){
    		agentGTXOntheSameServer = false;  
    	}  
        
        //let's allow this thread to run indefinitely unless an abort is called.
    	while (!abortThread) {            
            try {
                //Nap until we receive a request to wake-up or when the NAPTIME has been hit
                isSleeping = true;            	
                try {
                	// NAPTIME_SECONDS * 1000 is int arithmetic: 2 * 1000 = 2000 ms.
                	sleep(NAPTIME_SECONDS * 1000);
                } catch (InterruptedException ex) {                
                    // An interrupt without abortThread set only cuts the nap short, and the pass
                    // then runs at once.
                    if (abortThread) {
                        return;
                    }
                }

                // Cleared before any work, so wakeMeUp and abort stop interrupting while GTX calls
                // are in flight.
                isSleeping = false;

                try {                  	
                	// A remote agent gets an extra redirect pass with its own retry before the
                	// common redirect call below runs.
                	if (!agentGTXOntheSameServer){
                    	boolean redirectJobReturn = processRedirectJobs(service);
	        			
	        			if (!redirectJobReturn) {
	        				try {
	        					if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
	        						log.debug("Since unable to process redirect jobs, and could be due to connection, it is sleeping for 60 seconds.");
	        					}
	        	                // processRedirectJobs has already slept 60 seconds before
	        	                // returning false, so this retry comes at least two minutes after
	        	                // the first attempt.
	        	                sleep(60000);
	        	                redirectJobReturn = processRedirectJobs(service);
	        	                if (!redirectJobReturn) {
	        	                	if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
	        	                		log.debug("Unable to redirect jobs---");
	        	                	}
	        	                }
	        	            } catch (InterruptedException ex1) {}	        				
	        			}	        			
                	}
                	
                	// Runs on every pass, remote or local, so a remote agent calls
                	// processRedirectJobs at least twice per pass.
                	boolean redirectJobReturn = processRedirectJobs(service);
        			if (!redirectJobReturn) {
        				log.debug("Unable to RedirectJobs due to connection issue; could be DB refused connection");
        			}	        	
                	
        			// Requeue runs after redirect, so redirected jobs already carry their Print
        			// action before any requeue is tried.
        			boolean requeueJobReturn = processRequeueJobs(service);
        			if (!requeueJobReturn) {
        				try {
        					if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
        						log.debug("Since unable to process requeue jobs, and could be due to connection, it is sleeping for 60 seconds.");
        					}
        	                sleep(60000);
        	                requeueJobReturn = processRequeueJobs(service);
        	                if (!requeueJobReturn) {
        	                	if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
        	                		log.debug("Unable to requeue jobs---");
        	                	}
        	                }
        	            } catch (InterruptedException ex1) {}	        				
        			}
        			
        			// Purge runs last in the pass; its failure path waits like the requeue path
        			// above.
        			boolean purgedJobReturn = processPurgedJobs(service);
        			if (!purgedJobReturn) {
        				try {
        					if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
        						log.debug("Since unable to process purged jobs, and could be due to connection, it is sleeping for 60 seconds.");
        					}
        	                sleep(60000);
        	                purgedJobReturn = processPurgedJobs(service);
        	                if (!purgedJobReturn) {
        	                	if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
        	                		log.debug("Unable to purged jobs---");
        	                	}
        	                }
        	            } catch (InterruptedException ex1) {}	        				
        			}		
                }
                catch (Exception exception) {
                    // The message is passed as a format argument rather than as a Throwable, so
                    // SLF4J logs no stack trace here.
                    log.error("Exception occurred during Delivery Agent processing Cloud Connectors", exception.getMessage());
                    try {
                    	if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
    						log.debug("Exception when trying to communicate with Agents; it is sleeping for 60 seconds.");
    					}
                        // Backs off for a minute after an unexpected failure, so a broken
                        // connection is not retried every two seconds.
                        sleep(60000);
                    } catch (Exception ex1) {}
                }

            } catch (Exception e) {
                log.error("Exception occurred during Delivery Agent monitoring", e.getMessage());
            }
        }
    }
    
    private void checkArchivedJobs(AgentService service) {
		try{
		    List<JobArchive> jobArchiveList = service.agentToGTXChannel.getNewArchivedList(service.getPrintServer().getKey());
		    if(jobArchiveList != null && jobArchiveList.size() > 0){
		        for (JobArchive jobArchive : jobArchiveList){
		            new JobArchiveManager().checkArchivedFile(jobArchive.getPrintServerKey(), jobArchive.getPrintQueueNum(), jobArchive.getFileName(), service.agentToGTXChannel);
		        }
		    }
		}catch(Exception ex){
		    if (log.isDebugEnabled()){
		        log.debug("Exception when trying to process purged jobs: " + ex.toString());
		    }
		}
	}
    
    /**
     * Returns true once the purge list has been fetched, even if some single entries failed. It
     * returns false only when the list fetch, or a sleep inside the per-entry handler, throws.
     */
    private boolean processPurgedJobs(AgentService service){
		try{
			List<JobArchive> jobArchiveList = service.agentToGTXChannel.getPurgeArchivedList(service.getPrintServer().getKey());
		    if(jobArchiveList != null && jobArchiveList.size() > 0){
		        for (JobArchive jobArchive : jobArchiveList){
		        	try {
		        		// Each purge call receives a one-element key list, so one bad file cannot
		        		// stop the others from being purged.
		        		ListStringData jobKeys = new ListStringData();
		        		jobKeys.add(jobArchive.getPrintjobkey());
		                log.debug("Trying to purge archived file for PrintjobID: " + jobArchive.getPrintjobkey());
		                new JobArchiveManager().purgeArchiveFiles(jobArchive.getPrintServerKey(), jobArchive.getPrintQueueNum(), jobKeys, service.agentToGTXChannel);
		                log.debug("Purged archived file for PrintjobID: " + jobArchive.getPrintjobkey());
		                //Once purged then set the Busy Indicator to false
		                SystemProperties.getInstance().setServerBusy(false);
		        	}
		        	catch(Exception exception) {
		        		// On a single failure, the code marks the server busy, pauses 200 ms and
		        		// goes on to the next entry. A later successful purge clears the busy flag
		        		// again.
		        		log.debug("Exception when trying purged archived file for PrintjobID: " + jobArchive.getPrintjobkey());
		        		// If this sleep is interrupted, the InterruptedException escapes to the
		        		// outer catch, and the method returns false after the 60-second nap.
		        		Thread.sleep((long) 200.0);
		        		SystemProperties.getInstance().setServerBusy(true);
		        		continue;
		        	}              
		        }
		    }
			return true;
		}catch(Exception ex){
			if (log.isDebugEnabled()){
				log.debug("Exception when trying to process purged jobs: " + ex.toString());
			}
		}
		
		// Reached only from the catch above; the wait happens here, so run's own retry adds a
		// further minute.
		try {
			if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
				log.debug("Since unable to process purged jobs, and could be due to connection, it is sleeping for 60 seconds.");
			}
            sleep(60000);
        } catch (InterruptedException ex1) {}
        
        return false;
	}
    
    /**
     * Check Requeue Archived Job list and see if there's any waiting jobs to be requeued.
     * If found any then have to requeue. 
     * @return true if the list was processed, false if it could not be retrieved
     */
    private boolean processRequeueJobs(AgentService service){
    	try{
    		// Any exception from the list fetch, the job lookups or the requeue aborts the rest of
    		// the list and leads to the false path.
    		List<JobArchive> jobArchiveList = service.agentToGTXChannel.getRequeueArchivedList(service.getPrintServer().getKey());
		    if(jobArchiveList != null && jobArchiveList.size() > 0){				    	
		        for (JobArchive jobArchive : jobArchiveList){		            
		        	// Looks among dequeued jobs first and falls back to current jobs only when no
		        	// dequeued job matches the key.
		        	PrintJob printJob = service.agentToGTXChannel.getDequedPrintJobByKey(jobArchive.getPrintjobkey());		            
		        
		        	if(printJob == null){
		        		printJob = service.agentToGTXChannel.getCurrentPrintJobByKey(jobArchive.getPrintjobkey());
		        	}
		        
			        if(printJob != null){
			            List<PrintJob> printJobsToReque = new ArrayList<PrintJob>();
			            printJobsToReque.add(printJob);
			     
			            // Each job is requeued on its own, to the archive entry's target queue,
			            // with that entry's recharge setting.
			            new JobArchiveManager().reQueueArchivedJobs(printJobsToReque, jobArchive.getTargetQueueNum(), jobArchive.isRecharge());
			        }
			        
			        //Delete the archived job file, even if no print job was found
	                	try {
	                		// A failed purge of the archive file is only logged, so the same entry
	                		// may come back on the next pass.
	                		JobArchiveManager.purgeArchivedAgentJob(jobArchive.getPrintServerKey(), jobArchive.getPrintQueueNum(), jobArchive.getFileName());
	                	}catch(Exception ex) {
	                		if (log.isDebugEnabled()){
	        		            log.debug("Exception when purging archive job: " + ex.toString());
	        		        }
	                	}		            		            
		        }
		    }
    		return true;
    	}catch(Exception ex){
		    if (log.isDebugEnabled()){
		        log.debug("Exception when trying to process requeue jobs: " + ex.toString());
		    }
		}
    	
    	try {
    		if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
				log.debug("Since unable to process requeue jobs, and could be due to connection, it is sleeping for 60 seconds.");
			}
            sleep(60000);
        } catch (InterruptedException ex1) {}
	    return false;
    }    
    
    /**
     * Find Jobs waiting at Redirect queue and change them so can be released.
     * @return true if the jobs were processed, false if an error occurred
     */
    private  boolean processRedirectJobs(AgentService service){
    	try {
    		// A null job list, or a job whose dequeue action is null, throws inside the loop, and
    		// the method then returns false after the 60-second nap.
    		List<PrintJob> currentPrintJobs = service.agentToGTXChannel.getPrintJobs(service.getPrintServer().getKey());
			// A TreeMap keeps the groups sorted, so queues are released in ascending order; jobs
			// in queues 7, 3 and 7 give {3:[job], 7:[job, job]}, and queue 3 is released first.
			Map<Integer, List<PrintJob>> printJobsToReleaseByQueue = new TreeMap<Integer, List<PrintJob>>();
			
     		for(PrintJob printJob : currentPrintJobs){     			
				if(printJob.getDequeAction().equals(DequeueActionType.REDIRECT)){
					// Each job goes to the queue it is redirected to.
					printJobsToReleaseByQueue.computeIfAbsent(printJob.getQueueNo(), queueNo -> new ArrayList<PrintJob>()).add(printJob);
					// Runs after the job is grouped, so the group key is still the redirect queue
					// and not the original one.
					printJob.setQueueNo(printJob.getOriginalQueueNo());
					printJob.setDequeAction(DequeueActionType.Print);						
				}
     		}
     		
     		//If have redirected jobs then look up the print queue, make the server queue for it and redirect the jobs into it
     		// with the job action changed to print
     		for (Map.Entry<Integer, List<PrintJob>> printJobsToRelease : printJobsToReleaseByQueue.entrySet()){
     			// Builds one queue lookup and one ServerQueue for each target queue, not for each
     			// job.
     			PrintQueue redirectQueue = service.agentToGTXChannel.getPrintQueue(service.getPrintServer().getKey(), printJobsToRelease.getKey());
    			ServerQueue serverQueue  = ServerQueue.createFromPrintQueue(service.getPrintServer(), redirectQueue);
    			
    			// The job objects passed here already carry their original queue number and the
    			// Print action set above.
    			AgentPrintJobManager.getInstance().releaseOrRedirectJobs(printJobsToRelease.getValue(), serverQueue, true);
     		}	     
 			return true;
		} catch (Exception ex) {
			if (log.isDebugEnabled()){
				log.debug("Exception when trying to process redirect jobs: " + ex.toString());
			}
		}    	
    	
    	// As in the other process methods, failure costs a 60-second pause here before false is
    	// returned.
    	try {
    		if (SystemProperties.getInstance().isExtremeLoggingEnabled()) {
    			log.debug("Since unable to process redirect jobs, and could be due to connection, it is sleeping for 60 seconds.");
			}
            sleep(60000);
        } catch (InterruptedException ex1) {}        
        
        return false;
    }
    
    private Thread getThreadByName(String threadName) {     
    	for(Thread t : Thread.getAllStackTraces().keySet()) {
            if(t.getName().equals(threadName))
                return t;
        }
        return null;
    }


    private int countThreadByName(String threadName) {
        int counter = 0;
        for(Thread t : Thread.getAllStackTraces().keySet()) {
            if(t.getName().equals(threadName))
                counter ++;
        }
        return counter;
    }

}
