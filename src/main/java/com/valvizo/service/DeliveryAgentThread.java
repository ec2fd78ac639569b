package com.valvizo.service;

import com.valvizo.system.SystemProperties;
import com.valvizo.types.MobileServiceType;
import com.valvizo.value.MobileServiceAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the background ValviZo Server thread that runs always to monitor ValviZo Cloud Mobile Connectors.
 * 
 */
public class DeliveryAgentThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(DeliveryAgentThread.class);

    //Sleep for 5 seconds
    private static final int NAPTIME_SECONDS = 5;
    
    // Maximum allowed runtime for Cloud Connector threads before applying a watchdog action.
    // Derived from the maximum heap size.
    private static final long CLOUD_CONNECTOR_MAX_RUNTIME_MS = computeCloudConnectorMaxRuntimeMs();
    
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
    
    // Track when we last logged missing threads to avoid log spam
    private java.util.Map<String, Long> lastLoggedMissingThread = new java.util.HashMap<>();
    
    // Track active CloudConnectorThreads by account ID
    private java.util.Map<String, CloudConnectorThread> activeConnectorThreads = new java.util.HashMap<>();

    /**
     * Constructor
     *
     */
    public DeliveryAgentThread(AgentService service) {
        // This name is what shows up in thread dumps.
        super("DeliveryAgentThread");
        this.service = service;
    }
    
    /**
     * The flag is set before the interrupt, so the sleeping loop sees abortThread as true and
     * returns. When the thread is busy it exits at the next loop check instead, after the current
     * pass ends.
     */
    public void abort() {
        abortThread = true;
        if (isSleeping) {
            interrupt();
        }
    }
       
    /**
     * Only interrupts during the nap, so a wake-up cannot cut into a pass that is still running.
     */
    public void wakeMeUp() {
        if (isSleeping) {
            interrupt();
        }
    }
    
    /**
     * Each pass naps, then reconciles the connector threads against the active list from GTX. The
     * outer catch keeps the loop alive whatever a pass throws, so only abort() ends the thread.
     */
    public void run() {       
        
        //let's allow this thread to run indefinitely unless an abort is called.
    	while (!abortThread) {            
            try {
                //Nap until we receive a request to wake-up or when the NAPTIME has been hit
                isSleeping = true;            	
                try {
                	// An interrupt from wakeMeUp() ends the nap early and a pass starts at once.
                	// An interrupt from abort() makes the thread return.
                	sleep(NAPTIME_SECONDS * 1000);
                } catch (InterruptedException ex) {                
                    if (abortThread) {
                        return;
                    }
                }

                isSleeping = false;

                try {  
                	// The null check comes first, and any other mobile service type falls to the
                	// else branch, which stops every tracked connector thread.
                	if (service.getMobileServiceType() != null && MobileServiceType.netZcoreCloudService.equals(service.getMobileServiceType())) {
                        if(SystemProperties.getInstance().isCloudLogging()){
                            log.debug("Heartbeat : ValviZo Cloud Mobile Connector is Active.");
                        }
                        
                        List<MobileServiceAccount> allActiveCloudConnectors = null;
                        try {
                            // If GTX cannot be reached the list stays null. That is handled the
                            // same as an empty list below, so a single failed fetch stops every
                            // running connector.
                            allActiveCloudConnectors = service.agentToGTXChannel.getActiveMobileServiceAccounts(service.getPrintServer().getKey());
                        }
                        catch (Exception exActiveConnectors) {
                            log.debug("Unable to connect to GTX to get the Active Cloud Connector list:" + exActiveConnectors.toString());
                            allActiveCloudConnectors = null;  // activation check done below.
                        }
                        
                        // A null or empty list sends control to the stop-all branch.
                        if (allActiveCloudConnectors != null && allActiveCloudConnectors.size() > 0){
                            if(SystemProperties.getInstance().isCloudLogging()){
                                log.debug("Active Cloud Printer Connectors: " + allActiveCloudConnectors.size());
                            }
                            
                            // Stop threads for connectors that are no longer active
                            stopInactiveCloudConnectorThreads(allActiveCloudConnectors);
                            
                            for(MobileServiceAccount mAccount : allActiveCloudConnectors){
                                CloudConnectorThread connectorThread = null;
                                
                                // Check for existing CloudConnectorThread in our tracked map
                                // This is independent of print job queue status
                                try {
                                	// The map is keyed by account ID. An account that appears
                                	// twice in the list is handled twice, but it only ever gets
                                	// one tracked thread.
                                	connectorThread = activeConnectorThreads.get(mAccount.getAccountID());
                                	if (connectorThread != null) {
                                		// Check if the thread is still alive
                                		if (!connectorThread.isThreadAlive()) {
                                			// Thread died - remove from map so we can start a new one
                                			activeConnectorThreads.remove(mAccount.getAccountID());
                                			// Clearing the local reference sends this account into
                                			// the create branch later in the same pass, so no nap
                                			// cycle is lost.
                                			connectorThread = null;
                                			if(SystemProperties.getInstance().isCloudLogging()){
                                				log.debug("CloudConnectorThread for " + mAccount.getAccountID() + " has died - will recreate");
                                			}
                                		}
                                		else if(SystemProperties.getInstance().isCloudLogging()){
                                			log.debug("Found active CloudConnectorThread for " + mAccount.getAccountID() + " (DeviceID: " + mAccount.getDeviceID() + ")");
                                		}
                                	}
                                	else {
                                		// Only log this periodically to avoid spam (every 60 seconds per connector)
                                		long currentTime = System.currentTimeMillis();
                                		Long lastLogged = lastLoggedMissingThread.get(mAccount.getAccountID());
                                		// Limits the "missing thread" message to once every 60,000
                                		// ms for each account. The timestamp is stored only when
                                		// the message is eligible, and it is stored even when
                                		// cloud logging is off.
                                		if (lastLogged == null || (currentTime - lastLogged) > 60000) {
                                			if(SystemProperties.getInstance().isCloudLogging()){
                                				log.debug("No active CloudConnectorThread found for " + mAccount.getAccountID() + " (DeviceID: " + mAccount.getDeviceID() + ") - will create new one");
                                			}
                                			lastLoggedMissingThread.put(mAccount.getAccountID(), currentTime);
                                		}
                                	}
                                }
                                catch (java.lang.Exception exceptionOne) {
                                	if(SystemProperties.getInstance().isCloudLogging()){
                                		log.debug("Exception finding CloudConnectorThread for " + mAccount.getAccountID() + " (DeviceID: " + mAccount.getDeviceID() + "): " + exceptionOne.getMessage());
                                	}
                                }
                                                        
                                // Reached when no thread is tracked, when the tracked one just
                                // died, or when the lookup threw.
                                if (connectorThread == null){   
                                    try{
                                        
                                        // Counts live threads whose names start with "<accountID>
                                        // Job". The cap of 5 is per account, not global. When it
                                        // is reached, creation is put off to a later pass.
                                        int currentActiveJobThreads = countThreadByName(mAccount.getAccountID() + " Job");
                                        //allow only active threads of 5, anymore than that wait for 5 to complete.
                                        if (currentActiveJobThreads < 5) {     
                                            if(SystemProperties.getInstance().isCloudLogging()){
                                                log.debug("Cloud Connector Thread " + mAccount.getAccountID() + ":"+ mAccount.getDeviceID() + " is starting...");
                                            }
                                            // The new thread goes into the map right after it is
                                            // built. Whether it is started is left to
                                            // CloudConnectorThread itself, because no start() call
                                            // is made here.
                                            CloudConnectorThread newThread = new CloudConnectorThread(service.getPrintServer(), service.agentToGTXChannel, service.getAllQueues(), mAccount, service.cloudprintJobMap);
                                            
                                            // Track the new thread in our map
                                            activeConnectorThreads.put(mAccount.getAccountID(), newThread);
                                        }
                                        else {
                                            if (log.isDebugEnabled()){
                                                log.debug("Waiting for active CloudJob-handlers to complete: " + currentActiveJobThreads + " (limit: 5)");
                                            }
                                        }                                       
                                    }
                                    catch (Exception exceptionTwo){
                                        log.error("Exception when starting CloudConnectorThread for " + mAccount.getAccountID() + ": " + exceptionTwo.toString(), exceptionTwo);
                                    }
                                }
                                else {                                    
                                    try {                                    	
                                        // Checking extreme logging or cloud logging avoids
                                        // formatting the elapsed time when nothing will be logged.
                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled() || SystemProperties.getInstance().isCloudLogging()) {
                                        	long runningTimeMs = connectorThread.getRunningTime();
                                        	String formattedTime = CloudConnectorThread.formatElapsedTime(runningTimeMs);
                                            log.debug("Cloud Connector is still active: "+  mAccount.getAccountID() + " with CloudPrinter: " + mAccount.getDeviceID() + " and running for " + formattedTime);
                                        }
                                        
                                        // Check thread health
                                        if (!connectorThread.isThreadAlive()) {
                                            if(SystemProperties.getInstance().isCloudLogging()){
                                                log.warn("Cloud Connector Thread for " + mAccount.getAccountID() + " has died unexpectedly - will restart on next cycle");
                                            }
                                            // Remove from map so it gets recreated on next cycle
                                            activeConnectorThreads.remove(mAccount.getAccountID());
                                        }
                                        
                                        // Past the heap-derived limit the thread is aborted but
                                        // kept in the map. A later pass will find it dead and
                                        // create a new one. For example, with a 10-minute limit, a
                                        // thread at 600,001 ms is aborted.
                                        if (connectorThread.getRunningTime() > CLOUD_CONNECTOR_MAX_RUNTIME_MS) {
                                            if(SystemProperties.getInstance().isCloudLogging()){
                                                long runningTimeMs = connectorThread.getRunningTime();
                                                String formattedTime = CloudConnectorThread.formatElapsedTime(runningTimeMs);
                                                long limitMinutes = CLOUD_CONNECTOR_MAX_RUNTIME_MS / 60000L;
                                                log.warn("Cloud Connector is running for more than " + limitMinutes + " minutes; stopping now: "+  mAccount.getAccountID() + " with CloudPrinter: " + mAccount.getDeviceID() + " and running for " + formattedTime);
                                            }
                                            
                                            // If this is our CloudConnectorThread, use its abort method
                                            if (connectorThread instanceof CloudConnectorThread) {
                                                connectorThread.abort();
                                            }
                                            else {
                                                // Otherwise, forceful interruption (may not kill the thread immediately, but can raise InterruptedException in the thread)
                                                connectorThread.interrupt();
                                            }
                                        }
                                    }
                                    catch (Exception exception){
                                        if (SystemProperties.getInstance().isExtremeLoggingEnabled() || SystemProperties.getInstance().isCloudLogging()) {
                                            log.debug("Exception: Cloud Connector is still active: "+  mAccount.getAccountID() + " with CloudPrinter: " + mAccount.getDeviceID());
                                        }
                                    }   
                                }
                                
                                // Cleared after each account is handled, even if no thread was
                                // created.
                                SystemProperties.getInstance().setServerBusy(false);                               
                            }                            
                        }
                        else {
                            // No active cloud connectors found - stop any threads still running
                            if (!activeConnectorThreads.isEmpty()) {
                                if(SystemProperties.getInstance().isCloudLogging()){
                                    log.debug("No active cloud connectors found - stopping all running threads");
                                }
                                // Guarded by the isEmpty check, so the stop-all log message only
                                // appears when threads are actually being stopped.
                                stopAllCloudConnectorThreads();
                            }
                        }
                    }
                    else {
                        if(SystemProperties.getInstance().isCloudLogging()){
                        	log.debug("Heartbeat : ValviZo Cloud Mobile Connector is Not Active.");
                        }
                            
                            // Stop all CloudJob threads when Mobile Service is disabled
                            stopAllCloudConnectorThreads();
                    }
                }
                catch (Exception exception) {
                    log.error("Exception occurred during Delivery Agent processing Cloud Connectors:" + exception.toString(), exception.getMessage());
                }

            } catch (Exception e) {
                log.error("Exception occurred during Delivery Agent monitoring: " + e.toString(), e.getMessage());
            }
        }
    }

    /**
     * Derive a maximum runtime (ms) for Cloud Connector threads based on memory size.
     * - Small       : <8GB heap    =  10 minutes
     * - Medium      : 8–16GB heap  =  20 minutes
     * - Larger      : >=16GB heap  =  30 minutes
     */
    private static long computeCloudConnectorMaxRuntimeMs() {
        // maxMemory() reflects -Xmx. When the JVM has no limit it returns Long.MAX_VALUE, which
        // falls into the largest tier.
        long maxMemoryBytes = Runtime.getRuntime().maxMemory();
        long gb = 1024L * 1024L * 1024L;
        long limitMinutes;
        String sizeTier;
        if (maxMemoryBytes < 8L * gb) {
            limitMinutes = 10L;   // 10m small heap
            sizeTier = "SMALL (<8GB)";
        } else if (maxMemoryBytes < 16L * gb) {
            limitMinutes = 20L;   // 20m medium heap
            sizeTier = "MEDIUM (8-16GB)";
        } else {
            limitMinutes = 30L;   // 30m large heap
            sizeTier = "LARGE (>=16GB)";
        }
        // For example, 20 minutes × 60 × 1000 = 1,200,000 ms.
        long limitMs = limitMinutes * 60L * 1000L;
        if (log.isDebugEnabled()) {
            long maxMemoryMb = maxMemoryBytes / (1024L * 1024L);
            log.debug("Cloud Connector max runtime configured to " + limitMinutes + " minutes (tier=" + sizeTier + ") based on max heap " + maxMemoryMb + "MB");
        }
        return limitMs;
    }

    /**
     * On the lines shown this lookup is never called. With cloud logging on it walks every live
     * thread twice.
     */
    private Thread getThreadByName(String threadName) {
        // Debug: log all active threads to help diagnose the issue
        if(SystemProperties.getInstance().isCloudLogging()) {
            StringBuilder threadList = new StringBuilder("Active threads: ");
            for(Thread t : Thread.getAllStackTraces().keySet()) {
                if(t.getName().contains("Connector") || t.getName().contains(threadName)) {
                    threadList.append("[").append(t.getName()).append(":").append(t.isAlive()).append("] ");
                }
            }
            log.debug("Looking for thread '" + threadName + "' - " + threadList.toString());
        }
        
        for(Thread t : Thread.getAllStackTraces().keySet()) {
            if(t.getName().equals(threadName))
                return t;
        }
        return null;
    }


    /**
     * Uses a prefix match, so "<id> Job" also counts threads named "<id> Job-2" and similar.
     * Thread.getAllStackTraces() builds a snapshot, so the count can be stale by the time it is
     * used.
     */
    private int countThreadByName(String threadName) {
        int counter = 0;
        for(Thread t : Thread.getAllStackTraces().keySet()) {
        	if(t.getName().startsWith(threadName))
            	if (t.isAlive()){
            		counter ++;
            	}
        }
        return counter;
    }
    
    /**
     * Stop all CloudConnectorThread instances when the Mobile Service is disabled
     */
    private void stopAllCloudConnectorThreads() {
        // The early return keeps the stop-all log message from appearing on every pass while the
        // service is off.
        if(activeConnectorThreads.isEmpty()) {
            return;
        }
        
        int stoppedCount = 0;
        // Keys are gathered and removed after the loop, because removing during entrySet iteration
        // would throw ConcurrentModificationException. An entry whose abort() throws stays in the
        // map and is tried again on the next pass.
        java.util.List<String> threadsToRemove = new java.util.ArrayList<>();
        
        for (java.util.Map.Entry<String, CloudConnectorThread> entry : activeConnectorThreads.entrySet()) {
            String accountID = entry.getKey();
            CloudConnectorThread thread = entry.getValue();
            
            try {
                if(SystemProperties.getInstance().isCloudLogging()) {
                    log.debug("Stopping CloudConnectorThread: " + accountID + " (Mobile Service is disabled)");
                }
                
                thread.abort();
                threadsToRemove.add(accountID);
                stoppedCount++;
            }
            catch (Exception ex) {
                log.error("Error stopping CloudConnectorThread " + accountID + ": " + ex.getMessage(), ex);
            }
        }
        
        // Remove stopped threads from the map
        for (String accountID : threadsToRemove) {
            activeConnectorThreads.remove(accountID);
        }
        
        if(stoppedCount > 0 && SystemProperties.getInstance().isCloudLogging()) {
            log.debug("Stopped " + stoppedCount + " CloudConnectorThread(s) because Mobile Service is disabled");
        }
    }
    
    /**
     * Stop CloudConnectorThread instances that are no longer in the active connectors list
     */
    private void stopInactiveCloudConnectorThreads(java.util.List<MobileServiceAccount> activeConnectors) {
        // With nothing tracked there is nothing to compare against the list.
        if(activeConnectorThreads.isEmpty()) {
            return;
        }
        
        // Create a set of active account IDs for quick lookup
        java.util.Set<String> activeAccountIDs = new java.util.HashSet<>();
        // The set makes each membership check O(1) instead of scanning the list for every tracked
        // account.
        for (MobileServiceAccount account : activeConnectors) {
            activeAccountIDs.add(account.getAccountID());
        }
        
        // Find threads to stop (threads not in active connectors list)
        java.util.List<String> threadsToStop = new java.util.ArrayList<>();
        // IDs are copied into a separate list before removal, so the keySet is not changed while
        // it is being iterated.
        for (String accountID : activeConnectorThreads.keySet()) {
            if(!activeAccountIDs.contains(accountID)) {
                threadsToStop.add(accountID);
            }
        }
        
        // Stop and remove inactive threads
        if(!threadsToStop.isEmpty()) {
            for (String accountID : threadsToStop) {
                CloudConnectorThread thread = activeConnectorThreads.get(accountID);
                if(thread != null) {
                    try {
                        if(SystemProperties.getInstance().isCloudLogging()) {
                            log.debug("Stopping CloudConnectorThread: " + accountID + " (Connector is no longer active)");
                        }
                        
                        thread.abort();
                        // The entry is removed only after abort() returns normally. If abort()
                        // throws, the entry stays and is retried on the next pass.
                        activeConnectorThreads.remove(accountID);
                    }
                    catch (Exception ex) {
                        log.error("Error stopping CloudConnectorThread " + accountID + ": " + ex.getMessage(), ex);
                    }
                }
            }
            
            if(SystemProperties.getInstance().isCloudLogging()) {
                log.debug("Stopped " + threadsToStop.size() + " CloudConnectorThread(s) because they are no longer active");
            }
        }
    }  
}
