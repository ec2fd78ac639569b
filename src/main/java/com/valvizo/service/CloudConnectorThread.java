/*
 * Polls a cloud print service for new jobs on behalf of one mobile service account and hands each
 * job to a worker pool shared by all instances. The constructor wraps the instance in a thread
 * named after the account ID and starts it at once. run then loops, calling monitorCloudConnectors
 * once per pass and sleeping for the configured fetch interval, with a circuit breaker that slows
 * polling after repeated failures. Each poll builds a fresh Jersey client, posts the account's
 * identity and last job key as multipart form data, falls back to port 7770 when the default HTTPS
 * port fails, and parses the JSON reply through getJobListResponse. Parsed jobs are recorded in
 * the caller's map and submitted as CloudJobDAThread tasks, while abort and wakeMeUp steer the
 * loop by interrupting the polling thread.
 */
package com.valvizo.service;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobListResponse;
import com.valvizo.system.SystemProperties;
import com.valvizo.system.Version;
import com.valvizo.util.StrUtil;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor hands this object as a Runnable to a separate thread t and starts that thread,
 * so run executes on t and Thread.currentThread() inside run is t, not this object.
 */
public class CloudConnectorThread extends Thread {

    private final static Logger log = LoggerFactory.getLogger(CloudConnectorThread.class);
    /**
     * Appended after the host, and after the optional :7770 port, to form the pending-jobs
     * endpoint that every poll posts to.
     */
    private final static String PENDING_JOBS_ALL_USERS_PATH = "netZcom/rest/v4/gtx/printjobs/allnew";

    private PrintServer printServer;
    private AgentToGTXChannel agentToGTXChannel;
    private List<PrintQueue> printQueues;
    private MobileServiceAccount mobileServiceAccount;
    /**
     * Supplied by the caller; each received job is stored here under the key "<jobID>_.pdf", so a
     * repeated job ID replaces the earlier entry.
     */
    Map<String, ZprintJobInfo> cloudprintJobMap;
    /**
     * When non-null, each successful polling pass reports to it through updateCloudJobFetchTime.
     */
    private AgentService agentService;
    /**
     * Captured at construction; getRunningTime and the closing log in run both measure from this
     * moment.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Set by abort; the loop checks it at the top of each pass and again after an interrupted
     * fetch-interval sleep.
     */
    private boolean abortThread = false;
    /**
     * True only while run is inside the fetch-interval sleep; the circuit-breaker sleep does not
     * set it.
     */
    private boolean isSleeping = false;
    /**
     * Counts passes in a row whose exception reached run's catch; reset to 0 after any successful
     * pass or once FAILURE_RESET_TIME has passed since the last failure.
     */
    private int consecutiveFailures = 0;
    /**
     * Time of the latest counted failure, the start of the FAILURE_RESET_TIME window.
     */
    private long lastFailureTime = 0;
    /**
     * Once the failure count reaches 5, run skips polling and sleeps one minute per pass until
     * 300000 ms have passed since the last failure.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 5;
    private static final long FAILURE_RESET_TIME = 300000; // 5 minutes
    /**
     * Applied to every per-poll Jersey client, so one port attempt can wait up to 30 s to connect
     * and 60 s per read.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000; // 30 seconds
    private static final int READ_TIMEOUT_MS = 60000; // 60 seconds
    
    // Thread pool for job processing - shared across all instances
    private static ExecutorService jobProcessingThreadPool = null;
    /**
     * Guards creation of the shared pool so two constructors running at once cannot build two
     * pools.
     */
    private static final Object threadPoolLock = new Object();
    /**
     * The thread actually started by the constructor; abort, wakeMeUp and isThreadAlive all act on
     * it.
     */
    private Thread t;

    /**
     * Stores the collaborators, makes sure the shared pool exists before any job can be submitted,
     * then launches polling, so constructing an instance starts network activity. The account must
     * be non-null because its ID names the thread.
     */
    CloudConnectorThread(PrintServer theprintServer,
                         AgentToGTXChannel theagentToGTXChannel,
                         List<PrintQueue> theprintQueues,
                         MobileServiceAccount theMobileServiceAccount, 
                         Map<String, ZprintJobInfo> thecloudprintJobMap) {
        printServer = theprintServer;
        agentToGTXChannel = theagentToGTXChannel;
        printQueues = theprintQueues;
        mobileServiceAccount = theMobileServiceAccount;
        cloudprintJobMap = thecloudprintJobMap;
        
        // Initialize thread pool if not already done
        initializeThreadPool();
        
        // Passing this as the Runnable makes run execute on t; naming t by account ID lets the log
        // lines in run identify the account.
        t = new Thread(this, theMobileServiceAccount.getAccountID());
        if (SystemProperties.getInstance().isCloudLogging()) {
            log.debug("Creating CloudConnectorThread with name: '" + t.getName() + "' for AccountID: " + theMobileServiceAccount.getAccountID() + ", DeviceID: " + theMobileServiceAccount.getDeviceID());
        }
        // All fields above are assigned before this call, so run on t sees them from its first
        // pass.
        t.start();
    }
    
    /**
     * Builds the pool lazily with double-checked locking so only the first caller creates it; its
     * size is read from configuration once, and later calls leave it as it is.
     */
    private static void initializeThreadPool() {
        if (jobProcessingThreadPool == null) {
            synchronized (threadPoolLock) {
                if (jobProcessingThreadPool == null) {
                    int maxThreads = SystemProperties.getInstance().getCloudPrintJobMaxThreads();
                    // Fixed size: when all maxThreads workers are busy, further submitted jobs
                    // wait in the executor's queue instead of starting more threads.
                    jobProcessingThreadPool = Executors.newFixedThreadPool(maxThreads, new ThreadFactory() {
                        private int counter = 0;
                        @Override
                        public Thread newThread(Runnable r) {
                            // Workers are named CloudJobProcessor-1, -2 and so on in creation
                            // order.
                            Thread t = new Thread(r, "CloudJobProcessor-" + (++counter));
                            // Daemon workers do not keep the JVM alive, so jobs still queued or
                            // running are abandoned when the JVM exits.
                            t.setDaemon(true);
                            return t;
                        }
                    });
                    log.info("Initialized cloud job processing thread pool with " + maxThreads + " threads");
                }
            }
        }
    }

    /**
     * Loops until abortThread is set: one poll, then one fetch-interval sleep per pass. The outer
     * catch only stops exceptions raised outside the inner handlers; once it fires the loop is
     * over, and the thread ends after the closing log.
     */
    public void run() {
        
        
        try {
            if (SystemProperties.getInstance().isCloudLogging()) {
                log.debug("Starting continuous CloudConnectorThread: '" + Thread.currentThread().getName() + 
                         "' for AccountID: " + mobileServiceAccount.getAccountID() + ", DeviceID: " + mobileServiceAccount.getDeviceID());
            }

            // Continuous polling loop
            while (!abortThread) {
                // Start of this pass, used only for the cycle-duration log.
                long cycleStartTime = System.currentTimeMillis();
                
                try {
                    // Check circuit breaker state
                    if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                        // Example: five failures with the last one 120000 ms ago gives 120000 <
                        // 300000, so this pass sleeps a minute and skips the poll; at 300000 ms or
                        // more the count resets and polling resumes.
                        long timeSinceLastFailure = System.currentTimeMillis() - lastFailureTime;
                        if (timeSinceLastFailure < FAILURE_RESET_TIME) {
                            if (SystemProperties.getInstance().isCloudLogging()) {
                                log.debug("Circuit breaker active - waiting before retry (failures: " + consecutiveFailures + ")");
                            }
                            // When the minute passes uninterrupted, continue skips the
                            // fetch-interval sleep. An interrupt from wakeMeUp or abort here
                            // instead throws into the catch below, counts as one more failure, and
                            // is followed by the normal fetch-interval sleep.
                            sleep(60000); // 1 minute delay when circuit breaker is active
                            continue;
                        } else {
                            // Reset after timeout
                            consecutiveFailures = 0;
                        }
                    }
                    
                    // Monitor for new cloud jobs
                    monitorCloudConnectors(printServer, agentToGTXChannel, printQueues, mobileServiceAccount);
                    
                    // Reset failure count on success
                    consecutiveFailures = 0;
                    
                    // Update health monitoring - this is a successful execution cycle
                    if (agentService != null) {
                        // Reached whenever monitorCloudConnectors returns; because that method
                        // catches Exception itself, a poll that got no response from either port
                        // still counts as a success here.
                        agentService.updateCloudJobFetchTime();
                    }
                    
                    if (SystemProperties.getInstance().isCloudLogging()) {
                        long cycleEndTime = System.currentTimeMillis();
                        long cycleElapsed = cycleEndTime - cycleStartTime;
                        log.debug("Completed cloud polling cycle for " + mobileServiceAccount.getAccountID() + 
                                 " in " + cycleElapsed + "ms");
                    }
                    
                } catch (Exception ex) {
                    // Only exceptions that escape monitorCloudConnectors or the health update land
                    // here, such as an interrupt during the circuit-breaker sleep.
                    consecutiveFailures++;
                    lastFailureTime = System.currentTimeMillis();
                    
                    // Log exception but keep running
                    log.error("Exception in CloudConnectorThread for " + mobileServiceAccount.getAccountID() + 
                             " (failure #" + consecutiveFailures + "): " + ex.getMessage(), ex);
                    
                    // Continue running - don't let exceptions kill the thread
                }

                // Always sleep between requests
                try {
                    // An interrupt skips the line after sleep, so the catch below clears the flag
                    // as well.
                    isSleeping = true;
                    int fetchIntervalSeconds = SystemProperties.getInstance().getCloudPrintJobFetchInterval();
                    // The interval is configured in seconds, so 30 becomes 30000 ms. If t's
                    // interrupt status was set during the poll, this sleep throws at once and the
                    // next poll starts without waiting.
                    sleep(fetchIntervalSeconds * 1000);
                    isSleeping = false;
                } catch (InterruptedException ex) {
                    // If we're being aborted, exit; otherwise continue
                    if (abortThread) {
                        // abort sets the flag before interrupting, so an interrupted sleep that
                        // sees it leaves the loop; without the flag the interrupt acts as a
                        // wake-up and the loop polls again at once.
                        break;
                    }
                    isSleeping = false;
                }
            }
            
        } catch (Exception criticalEx) {
            // Critical safety net - catch ANY exception to prevent thread death
            log.error("Critical exception in CloudConnectorThread run() method for " + 
                     mobileServiceAccount.getAccountID() + ": " + criticalEx.getMessage(), criticalEx);
        }

        // Runs after the loop ends through abort or through the outer catch; formatElapsedTime
        // reports only the largest whole unit of the lifetime.
        if (SystemProperties.getInstance().isCloudLogging()) {
            long endTime = System.currentTimeMillis();
            long elapsedTimeMs = endTime - startTime;
            String formattedTime = formatElapsedTime(elapsedTimeMs);
            log.debug("Ending CloudConnectorThread: '" + Thread.currentThread().getName() + "' for AccountID: " + mobileServiceAccount.getAccountID() + ", DeviceID: " + mobileServiceAccount.getDeviceID() + " after " + formattedTime);
        }
    }

    /**
     * Sets the flag before interrupting so the interrupt is read as a stop rather than a wake-up.
     * If t is mid-poll, the pending interrupt makes the next sleep throw at once, and the loop
     * exits there.
     */
    public void abort() {
        abortThread = true;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Cuts the current fetch-interval sleep short so the next poll starts immediately; during the
     * circuit-breaker sleep the same interrupt is counted as a failure instead.
     */
    public void wakeMeUp() {
        if (t != null) {
            t.interrupt();
        }
    }
    
    /**
     * Reads liveness from t, the thread started in the constructor, rather than from this object.
     */
    public boolean isThreadAlive() {
        return t != null && t.isAlive();
    }

    /**
     * Performs one poll: picks the target queue, posts the request to the cloud endpoint and
     * submits every returned job. Any exception, including network failures on both ports, is
     * caught and logged here, so callers get a normal return whether or not jobs were fetched. A
     * new Jersey client is created and destroyed on each call.
     */
    public void monitorCloudConnectors(PrintServer printServer,
                                       AgentToGTXChannel agentToGTXChannel,
                                       List<PrintQueue> printQueues,
                                       MobileServiceAccount mobileServiceAccount) {

        // Resources that need cleanup
        Client client = null;
        // Declared outside the try so the finally block can release them even when an early step
        // throws.
        FormDataMultiPart multiPart = null;
        
        try {

            URI baseUri  = URI.create(mobileServiceAccount.getBaseURL());
            PrintQueue printQueue = null;
            Integer lastJobKey = 0;

            if (mobileServiceAccount != null && mobileServiceAccount.getLastJobKey() != null) {
                lastJobKey = mobileServiceAccount.getLastJobKey();
            } else if (mobileServiceAccount != null && mobileServiceAccount.getLastJobKey() == null) {
                // A missing key is stored as 0 and saved through the channel; a failed save is
                // only logged, and the request below still sends 0.
                mobileServiceAccount.setLastJobKey(0);
                try {
                    agentToGTXChannel.updateMobileServiceAccount(mobileServiceAccount);
                } catch (Exception exSer) {
                    log.debug("Exception: " + exSer.toString());
                }
            }

            // A positive queue number is looked up on the channel, and a failed lookup leaves
            // null; otherwise the first supplied queue is used. With neither, printQueue stays
            // null and is still passed to each job task.
            if (mobileServiceAccount.getMobileServiceQueueNo() > 0) {
                try {
                    printQueue = agentToGTXChannel.getPrintQueue(printServer.getKey(), mobileServiceAccount.getMobileServiceQueueNo());
                } catch (Exception gettingPrintQueue) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exception when trying to get mobile default print queue: " + gettingPrintQueue.getMessage());
                    }
                }
            } else if (printQueues != null && printQueues.size() > 0) {
                printQueue = printQueues.get(0);

            }

            // Create Jersey Client with fixed connect and read timeouts
            ClientConfig clientConfig = new DefaultClientConfig();
            // Both timeouts are in milliseconds and apply to every request made through this
            // client.
            clientConfig.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
            clientConfig.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, READ_TIMEOUT_MS);
            client = Client.create(clientConfig);

            // The first attempt uses the default HTTPS port.
            String urlStr = "https://" + baseUri + "/" + PENDING_JOBS_ALL_USERS_PATH;
            WebResource webResource = client.resource(urlStr);

            // The same multipart body is sent on every port attempt below.
            multiPart = new FormDataMultiPart();

            Form form = new Form();
            // Only a positive key is sent as is; null, 0 or a negative value all send "0".
            if (mobileServiceAccount.getLastJobKey() != null && mobileServiceAccount.getLastJobKey() > 0) {
                multiPart.field("LastJobKey", mobileServiceAccount.getLastJobKey().toString(), MediaType.MULTIPART_FORM_DATA_TYPE);
                form.add("LastJobKey", mobileServiceAccount.getLastJobKey().toString());
            } else {
                multiPart.field("LastJobKey", "0", MediaType.MULTIPART_FORM_DATA_TYPE);
                form.add("LastJobKey", "0");
            }

            // Host, Application and Build describe this agent in the body, alongside the matching
            // headers on the request.
            multiPart.field("Host", SystemProperties.getInstance().getGTXHostname(), MediaType.MULTIPART_FORM_DATA_TYPE);
            multiPart.field("Application", "ValviZo", MediaType.MULTIPART_FORM_DATA_TYPE);
            multiPart.field("Build", Version.getFullVersion(), MediaType.MULTIPART_FORM_DATA_TYPE);

            ClientResponse response = null;

            try {
                if (SystemProperties.getInstance().isCloudLogging()) {
                    log.debug("About to connect to the Cloud Server for DeviceID:" + mobileServiceAccount.getDeviceID() + "|URL:https://" + baseUri);
                }

                // Account identity and credentials travel as headers while LastJobKey travels in
                // the body; the reply is requested as JSON.
                response = webResource.header("Content-Type", "multipart/form-data")
                        .header("VendorId", mobileServiceAccount.getClientID())
                        .header("Credential", mobileServiceAccount.getServiceUsername())
                        .header("Password", mobileServiceAccount.getServicePassword())
                        .header("DeviceId", mobileServiceAccount.getDeviceID())
                        .header("SiteId", mobileServiceAccount.getSiteID())
                        .header("Server", SystemProperties.getInstance().getGTXHostname())
                        .header("Build", Version.getFullVersion())
                        .header("Connector", mobileServiceAccount.getAccountID())
                        .accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, multiPart);
            } catch (Exception exClient) {

                try {

                    if (log.isDebugEnabled()) {
                        log.debug("Exception when sending a request to get cloud printjobs on port 443: " + exClient.toString());
                    }

                    // Fallback to port 7770 after the default port threw; if this attempt throws
                    // too, response stays null.
                    urlStr = "https://" + baseUri + ":7770/" + PENDING_JOBS_ALL_USERS_PATH;
                    webResource = client.resource(urlStr);

                    if (SystemProperties.getInstance().isCloudLogging()) {
                        log.debug("About to connect to the Cloud Server for DeviceID:" + mobileServiceAccount.getDeviceID() + "|URL:https://" + baseUri + ":7770");
                    }

                    response = webResource.header("Content-Type", "multipart/form-data")
                            .header("VendorId", mobileServiceAccount.getClientID())
                            .header("Credential", mobileServiceAccount.getServiceUsername())
                            .header("Password", mobileServiceAccount.getServicePassword())
                            .header("DeviceId", mobileServiceAccount.getDeviceID())
                            .header("SiteId", mobileServiceAccount.getSiteID())
                            .header("Server", SystemProperties.getInstance().getGTXHostname())
                            .header("Build", Version.getFullVersion())
                            .header("Connector", mobileServiceAccount.getAccountID())
                            .accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, multiPart);

                } catch (Exception inException) {
                    log.debug("Exception when trying to get list of cloud printjobs on port 7770: " + inException.toString());
                }
            }

            // Reached when the default port returned nothing without throwing, and also when the
            // 7770 attempt in the catch above failed, in which case port 7770 is tried a second
            // time.
            if (response == null) {

                try {

                    if (log.isDebugEnabled()) {
                        log.debug("No Response on port 443; trying on port 7770...");
                    }

                    urlStr = "https://" + baseUri + ":7770/" + PENDING_JOBS_ALL_USERS_PATH;
                    webResource = client.resource(urlStr);

                    if (SystemProperties.getInstance().isCloudLogging()) {
                        log.debug("About to connect to the Cloud Server for DeviceID:" + mobileServiceAccount.getDeviceID() + "|URL:https://" + baseUri + ":7770");
                    }

                    response = webResource.header("Content-Type", "multipart/form-data")
                            .header("VendorId", mobileServiceAccount.getClientID())
                            .header("Credential", mobileServiceAccount.getServiceUsername())
                            .header("Password", mobileServiceAccount.getServicePassword())
                            .header("DeviceId", mobileServiceAccount.getDeviceID())
                            .header("SiteId", mobileServiceAccount.getSiteID())
                            .header("Server", SystemProperties.getInstance().getGTXHostname())
                            .header("Build", Version.getFullVersion())
                            .header("Connector", mobileServiceAccount.getAccountID())
                            .accept(MediaType.APPLICATION_JSON).post(ClientResponse.class, multiPart);

                } catch (Exception inException) {
                    log.debug("Exception when trying to get list of cloud printjobs on port 7770: " + inException.toString());
                }
            }

            // With no response from any attempt, this pass ends without submitting jobs and run
            // polls again after its sleep.
            if (response == null) {
                if (log.isDebugEnabled() || SystemProperties.getInstance().isCloudLogging()) {
                    log.warn("Failed to get response from cloud server for DeviceID: " + mobileServiceAccount.getDeviceID() + " - will retry on next cycle");
                }
            } else {
                // Only status 200 is processed; any other status is logged and closed with no job
                // submitted.
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {

                    if (SystemProperties.getInstance().isCloudLogging()) {
                        log.debug("Response from the Server is okay");
                    }

                    ZprintJobListResponse jobListResponse = new ZprintJobListResponse();
                    
                    try {
                        boolean pdfDocument = true;
                        // Reads the whole body as one string; a body that is not a JSON object
                        // makes fromObject throw into the catch below, so no job from this reply
                        // is submitted.
                        String jsonStr = response.getEntity(String.class);
                        JSONObject jsonObject = JSONObject.fromObject(jsonStr);
                        jobListResponse = getJobListResponse(jsonObject);
                        
                        // Explicitly clear large JSON objects to release memory
                        try {
                            // The job data has already been copied into ZprintJobInfo objects, so
                            // clearing the parsed tree leaves them untouched.
                            jsonObject.clear();
                            jsonObject = null;
                        } catch (Exception clearEx) {
                            log.warn("Error clearing JSON object", clearEx);
                        }

                        if (SystemProperties.getInstance().isCloudLogging()) {
                            try {
                                String responseStr = "Response from Server:NewJobsFound:" + jobListResponse.getAuthorized();
                                if (jobListResponse.getPrintJobs() == null) {
                                    responseStr += "|PrintJobs: 0";
                                } else {
                                    responseStr += "|PrintJobs:" + jobListResponse.getPrintJobs().size();
                                }
                                log.debug(responseStr);
                            } catch (Exception exRest) {
                                log.debug("Exception: " + exRest.toString());
                            }
                        }

                        // Jobs are submitted only when the reply is marked authorized and carries
                        // a job list; an unauthorized reply submits nothing even if it lists jobs.
                        if (jobListResponse != null && jobListResponse.getAuthorized() && jobListResponse.getPrintJobs() != null) {

                            for (ZprintJobInfo jobInfo : jobListResponse.getPrintJobs()) {
                                try {
                                    if (SystemProperties.getInstance().isCloudLogging()) {
                                        log.debug("Adding Cloud PrintJobID:" + jobInfo.getJobID() + "|UserName:" + jobInfo.getUserName() + "|FileName:" + jobInfo.getFileName() + " into HashMap to later check for any inconsistency");
                                    }
                                    // Example: job ID 42 gives the key "42_.pdf" in the shared
                                    // map.
                                    String tempFileName = jobInfo.getJobID() + "_.pdf";

                                    // Add the device ID info into the job object.
                                    jobInfo.setDeviceID(mobileServiceAccount.getDeviceID());
                                    
                                    // Add to tracking map
                                    cloudprintJobMap.put(tempFileName, jobInfo);

                                    if (SystemProperties.getInstance().isCloudLogging()) {
                                        log.debug("About to submit CloudJobDAThread to thread pool for DeviceID: " + mobileServiceAccount.getDeviceID() + 
                                                 " for filename: " + jobInfo.getFileName());
                                    }
                                    
                                    // Submit job to the shared thread pool
                                    CloudJobDAThread jobThread = new CloudJobDAThread(
                                        jobInfo, 
                                        mobileServiceAccount, 
                                        printQueue, 
                                        printServer, 
                                        agentToGTXChannel
                                    );

                                    // submit returns at once and the task runs later on a pool
                                    // thread, so an exception inside the task never reaches the
                                    // catch below. That catch only covers building and submitting,
                                    // letting one bad job leave the rest of the list unaffected.
                                    jobProcessingThreadPool.submit(jobThread);
                                    if (SystemProperties.getInstance().isCloudLogging()) {
                                        log.debug("Successfully submitted job " + jobInfo.getJobID() + " to thread pool");
                                    }
                                } catch (Exception jobProcessingEx) {
                                    // Log individual job processing exceptions but continue with other jobs
                                    log.error("Exception processing individual cloud job " + jobInfo.getJobID() + 
                                             " - continuing with next job: " + jobProcessingEx.getMessage(), jobProcessingEx);
                                }
                            }
                        }
                    } catch (Exception exList) {
                        log.error("Exception while processing cloud job list for DeviceID: " + mobileServiceAccount.getDeviceID() + 
                                 " - " + exList.getMessage(), exList);
                    }

                } else {
                    if (SystemProperties.getInstance().isCloudLogging()) {
                        log.debug(response.toString());
                    }
                    // Non-OK responses are closed here; the client itself is destroyed in the
                    // finally block.
                    response.close();
                }
            }

        } catch (Exception mainException) {
            // Catches anything not handled above, such as a malformed base URL in URI.create, and
            // logs it only at debug level.
            if (log.isDebugEnabled()) {
                log.debug("ValviZo Cloud server: " + mainException.toString());
            }
        } finally {
            // Ensure cleanup of resources to prevent memory leaks
            if (multiPart != null) {
                try {
                    // Releases resources held by the multipart body once the request, or every
                    // failed attempt, is over.
                    multiPart.cleanup();
                } catch (Exception e) {
                    log.warn("Error cleaning up FormDataMultiPart", e);
                }
            }
            if (client != null) {
                try {
                    // Runs on every path, including after a non-OK or missing response, so each
                    // poll's client is released before the next poll creates another.
                    client.destroy();
                } catch (Exception e) {
                    log.warn("Error destroying Jersey client", e);
                }
            }
        }
    }

    /**
     * Convert the cloudJob JSON object into a ZprintJobListResponse object
     */
    private ZprintJobListResponse getJobListResponse(final JSONObject jsonRequest) {
        // Starts from a default object, so any key missing from the JSON keeps the
        // ZprintJobListResponse default. An exception part-way returns what was set so far: a bad
        // Copies value in any job leaves the job list unset while Authorized and Note remain.
        ZprintJobListResponse response = new ZprintJobListResponse();
        try {

            if (jsonRequest.get("Authorized") != null) {
                // The casts depend on JSON types: Authorized must be a JSON boolean and Note a
                // string; a mismatch throws ClassCastException, caught at the end of the method.
                response.setAuthorized((Boolean) jsonRequest.get("Authorized"));
            }

            if (jsonRequest.get("Note") != null) {
                response.setNote((String) jsonRequest.get("Note"));
            }

            if (jsonRequest.get("PrintJobs") != null) {

                final JSONArray jPrintJobs = (JSONArray) jsonRequest.get("PrintJobs");
                List<ZprintJobInfo> jobList = new ArrayList<>();

                if (jPrintJobs.size() > 0) {
                    // Built only for the per-job debug log; it grows across jobs, so each logged
                    // line also repeats every earlier job's details.
                    String cloudJobInfo = "CloudJob Info: Number of Jobs: " + jPrintJobs.size();

                    for (Object jo : jPrintJobs) {
                        JSONObject jsonObject = (JSONObject) jo;

                        ZprintJobInfo zprintJobInfo = new ZprintJobInfo();

                        if (jsonObject.get("UserName") != null) {
                            zprintJobInfo.setUserName((String) jsonObject.get("UserName"));
                            cloudJobInfo = cloudJobInfo + "|UserName:" + zprintJobInfo.getUserName();
                        }

                        if (jsonObject.get("FileName") != null) {
                            zprintJobInfo.setFileName((String) jsonObject.get("FileName"));
                            cloudJobInfo = cloudJobInfo + "|FileName:" + zprintJobInfo.getFileName();
                        }

                        if (jsonObject.get("JobID") != null) {
                            // JobID and PageCount must arrive as JSON numbers, since they are cast
                            // to Integer, while Copies below must arrive as a numeric string.
                            zprintJobInfo.setJobID((Integer) jsonObject.get("JobID"));
                        }

                        if (jsonObject.get("PassCode") != null) {
                            zprintJobInfo.setPassCode((String) jsonObject.get("PassCode"));
                        }

                        if (jsonObject.get("Copies") != null) {
                            // Example: "2" becomes 2 copies; a JSON number in this field fails the
                            // String cast and aborts the whole list.
                            zprintJobInfo.setCopies(Integer.parseInt((String) jsonObject.get("Copies")));
                            cloudJobInfo = cloudJobInfo + "|Copies:" + zprintJobInfo.getCopies();
                        }

                        if (jsonObject.get("Duplex") != null) {

                            String duplexStr = (String) jsonObject.get("Duplex");
                            // Only the text "true" in any letter case sets the flag; "yes", "1" or
                            // an empty string all give false.
                            if (!StrUtil.isEmpty(duplexStr) && "true".equalsIgnoreCase(duplexStr)) {
                                zprintJobInfo.setDuplex(true);
                            } else {
                                zprintJobInfo.setDuplex(false);
                            }
                            cloudJobInfo = cloudJobInfo + "|Duplex:" + zprintJobInfo.isDuplex();
                        }

                        if (jsonObject.get("Color") != null) {
                            String colorStr = (String) jsonObject.get("Color");
                            if (!StrUtil.isEmpty(colorStr) && "true".equalsIgnoreCase(colorStr)) {
                                zprintJobInfo.setColor(true);
                            } else {
                                zprintJobInfo.setColor(false);
                            }
                            cloudJobInfo = cloudJobInfo + "|Color:" + zprintJobInfo.isColor();
                        }

                        if (jsonObject.get("PageRange") != null) {
                            zprintJobInfo.setPageRange((String) jsonObject.get("PageRange"));
                        }

                        // To get the number of pages of the PrintJob
                        if (jsonObject.get("PageCount") != null) {
                            zprintJobInfo.setPageCount((Integer) jsonObject.get("PageCount"));
                        }

                        // To set the PrinterVendor value to the JobInfo
                        if (jsonObject.get("PrinterVendor") != null) {
                            zprintJobInfo.setPrinterVendor((String) jsonObject.get("PrinterVendor"));
                        }

                        if (jsonObject.get("PDFOnly") != null) {
                            String pdfOnlyStr = (String) jsonObject.get("PDFOnly");
                            // Same rule as Duplex and Color, but the PDFOnly value is not added to
                            // the log line.
                            if (!StrUtil.isEmpty(pdfOnlyStr) && "true".equalsIgnoreCase(pdfOnlyStr)) {
                                zprintJobInfo.setPdfOnly(true);
                            } else {
                                zprintJobInfo.setPdfOnly(false);
                            }
                        }

                        jobList.add(zprintJobInfo);

                        if (SystemProperties.getInstance().isCloudLogging()) {
                            log.debug(cloudJobInfo);
                        }
                    }

                } else {
                    if (SystemProperties.getInstance().isCloudLogging()) {
                        log.debug("Number of Cloud Jobs found: 0");
                    }
                }

                // Set even when the array is empty, so an authorized reply with no jobs yields an
                // empty list rather than none.
                response.setPrintJobs(jobList);
                
                // Explicitly clear large JSON arrays to release memory
                try {
                    // Clears the parsed array only after its contents were copied into jobList; a
                    // failure here is ignored and does not change the result.
                    jPrintJobs.clear();
                } catch (Exception e) {
                    // Ignore cleanup errors
                }
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to get job list to convert: " + ex.getMessage());
            }
        }
        return response;
    }

    /**
     * Milliseconds since this object was constructed, counted whether or not the polling thread is
     * still alive.
     */
    public long getRunningTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Reports only the largest non-zero whole unit and drops the remainder. Example: 90061000 ms
     * gives 90061 s, 1501 min, 25 h and 1 day, so "1 day"; 59999 ms gives "59 seconds", and 0
     * gives "0 seconds".
     */
    public static String formatElapsedTime(long elapsedMs) {
        long seconds = elapsedMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            
                return days + (days == 1 ? " day" : " days");
           
        } else if (hours > 0) {
            return hours + (hours == 1 ? " hour" : " hours");
        } else if (minutes > 0) {
            return minutes + (minutes == 1 ? " minute" : " minutes");
        } else {
            return seconds + (seconds == 1 ? " second" : " seconds");
        }
    }
}
