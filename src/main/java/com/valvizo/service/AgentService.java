package com.valvizo.service;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.ipp.CUPSIPPManager;
import com.valvizo.ipp.IPPAttributeSet;
import com.valvizo.ipp.IPPMessage;
import com.valvizo.ipp.IPPValueSet;
import com.valvizo.ipp.type.IPPAttributeTagType;
import com.valvizo.ipp.type.IPPAttributeType;
import com.valvizo.queue.JobState;
import com.valvizo.queue.PrintJobStateTracker;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.MobileServiceType;
import com.valvizo.types.PrintQueueState;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The print agent of this machine: its print server and queues as GTX knows them, the local
 * spooler's jobs and the agent's own state of each, and the threads that keep them in step
 * (CleanupThread, DeliveryAgentThread, GTXCommunication). {@link #start(AgentToGTXChannel)}
 * registers the agent through the channel and sets the threads going.
 */
public final class AgentService {

    private static final Logger log = LoggerFactory.getLogger(AgentService.class);

    /**
     * Volatile so that getInstance, which is not synchronized, sees the instance once start has
     * set it.
     */
    private static volatile AgentService instance;

    /** The agent's way to GTX. */
    public final AgentToGTXChannel agentToGTXChannel;

    /** Cloud print jobs sent to a queue and not yet claimed, keyed by their spooled document title. */
    public final Map<String, ZprintJobInfo> cloudprintJobMap = new ConcurrentHashMap<>();

    private final LdapRuleCache ldapRuleCache = new LdapRuleCache();
    private final Map<Integer, PrintJobStateTracker> jobStateTrackers = new ConcurrentHashMap<>();
    /** Jobs ("queueNo:jobNo") in a redirect; true when the job is released as it is redirected. */
    private final Map<String, Boolean> redirectJobs = new ConcurrentHashMap<>();
    /**
     * Null until the first successful registration.
     */
    private volatile PrintServer printServer;
    /**
     * Always replaced as a whole and never changed in place, so readers need no lock. It is empty
     * until the first loadQueues.
     */
    private volatile Map<Integer, PrintQueue> printQueues = Collections.emptyMap();

    private AgentService(AgentToGTXChannel agentToGTXChannel) {
        this.agentToGTXChannel = agentToGTXChannel;
    }

    /**
     * Starts the agent's CleanupThread, which registers the agent through the channel and keeps
     * trying until GTX knows this machine's print server; DeliveryAgentThread and GTXCommunication
     * start once it is registered.
     */
    public static synchronized AgentService start(AgentToGTXChannel agentToGTXChannel) {
        if (instance != null) {
            throw new IllegalStateException("The agent service is already started");
        }
        AgentService service = new AgentService(agentToGTXChannel);
        // Set before registering, so getInstance already answers while registerAgent starts the
        // threads.
        instance = service;
        try {
            service.registerAgent();
            // Runs only when registerAgent succeeded, because it needs the print server key; a
            // failure in either leaves registration to the cleanup thread.
            service.loadQueues(true, true);
        } catch (IOException | XmlRpcException ex) {
            log.warn("The agent is not registered yet, its cleanup thread keeps trying: " + ex.getMessage());
        }
        // Started whether or not registration above succeeded.
        startThread(new CleanupThread(service));
        return service;
    }

    private static void startThread(Thread thread) {
        // Daemon threads do not keep the JVM running once the other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    /** The started agent service. */
    public static AgentService getInstance() {
        AgentService service = instance;
        if (service == null) {
            throw new IllegalStateException("The agent service is not started");
        }
        return service;
    }

    /**
     * Registers the agent under this machine's name and keeps the print server GTX answers; the
     * first registration starts DeliveryAgentThread and GTXCommunication.
     */
    public synchronized void registerAgent() throws IOException, XmlRpcException {
        String name = SystemProperties.getInstance().getLocalHostname();
        PrintServer registered = agentToGTXChannel.registerAgent(name, getPrintSpooler(),
                System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("java.version"));
        // A null answer is turned into an IOException, so callers handle it like any failed call.
        if (registered == null) {
            throw new IOException("GTX did not register the agent of print server " + name);
        }
        // The threads start only on the first successful registration; later calls only replace
        // the print server. The method is synchronized so two concurrent first registrations
        // cannot both start them.
        boolean first = printServer == null;
        printServer = registered;
        if (first) {
            startThread(new DeliveryAgentThread(this));
            startThread(new GTXCommunication(this));
            log.info("Agent of print server " + name + " started on spooler " + getPrintSpooler());
        }
    }

    /** Reads the print server's record from GTX again; registers the agent while it has none. */
    public void updatePrintServer() throws IOException, XmlRpcException {
        // Before any registration there is no name to look the server up by.
        if (printServer == null) {
            registerAgent();
            return;
        }
        PrintServer current = agentToGTXChannel.getPrintServerByName(printServer.getPrintServerName());
        if (current == null) {
            // The record held so far is kept.
            log.warn("GTX no longer knows print server " + printServer.getPrintServerName());
        } else {
            printServer = current;
        }
    }

    public PrintServer getPrintServer() {
        return printServer;
    }

    public int getPrintServerKey() {
        // Valid only once the agent is registered; before that printServer is null.
        return printServer.getKey();
    }

    /** The spooler of this machine: the Windows spooler on Windows, CUPS elsewhere. */
    public PrintSpoolerType getPrintSpooler() {
        // A missing os.name counts as not Windows, so the spooler is taken as CUPS.
        return System.getProperty("os.name", "").startsWith("Windows") ? PrintSpoolerType.Windows
                : PrintSpoolerType.CUPS;
    }

    /** The cloud service the agent fetches mobile jobs from, or null when cloud printing is off. */
    public MobileServiceType getMobileServiceType() {
        return SystemProperties.getInstance().isCloudPrinting() ? MobileServiceType.netZcoreCloudService : null;
    }

    /** Called on a successful fetch of cloud print jobs; nothing reads its time, so it is not kept. */
    public void updateCloudJobFetchTime() {
    }

    /**
     * Loads the print server's queues from GTX; queues that are gone lose their job states.
     *
     * @param updateFromAgent first store the driver of each spooler queue in GTX
     * @param logQueues log each loaded queue
     */
    public void loadQueues(boolean updateFromAgent, boolean logQueues) throws IOException, XmlRpcException {
        // Without updateFromAgent the spooler is not asked, and an empty map is passed.
        Map<String, String> drivers = updateFromAgent ? getSpoolerDrivers() : Collections.emptyMap();
        Map<Integer, PrintQueue> loaded = new LinkedHashMap<>();
        for (PrintQueue printQueue : agentToGTXChannel.getPrintQueuesByPrintServer(getPrintServerKey(), drivers,
                updateFromAgent)) {
            loaded.put(printQueue.getQueueNo(), printQueue);
            // Existing trackers keep their job states; a tracker is created only for a queue that
            // has none.
            jobStateTrackers.computeIfAbsent(printQueue.getQueueNo(), PrintJobStateTracker::new);
            if (logQueues) {
                log.info("q" + printQueue.getQueueNo() + ' ' + printQueue.getQueueName() + " ("
                         + printQueue.getQueueType() + ", " + printQueue.getPrintQueueState() + ')');
            }
        }
        // A single write of the new map, so readers see either the old queues or the new ones,
        // never a half-filled map.
        printQueues = loaded;
        // Trackers of queues that are no longer loaded are dropped together with their job states.
        // When no queue is loaded, all trackers go.
        jobStateTrackers.keySet().retainAll(loaded.keySet());
    }

    /** Called when the queue rules are due for reloading; nothing on the agent reads them. */
    public void loadQRulesForPrintServer() {
    }

    public LdapRuleCache getLdapRuleCache() {
        return ldapRuleCache;
    }

    /** The loaded queue with the number, or null. */
    public PrintQueue getPrintQueue(int queueNo) {
        return printQueues.get(queueNo);
    }

    public List<PrintQueue> getAllQueues() {
        // A copy, so callers may change the list.
        return new ArrayList<>(printQueues.values());
    }

    /** The queues whose jobs the agent holds and follows. */
    public List<PrintQueue> getMonitoredQueues() {
        List<PrintQueue> monitored = new ArrayList<>();
        for (PrintQueue printQueue : printQueues.values()) {
            if (isMonitorable(printQueue)) {
                monitored.add(printQueue);
            }
        }
        return monitored;
    }

    /** Whether the agent follows the queue's jobs: a known queue that is not log-only. */
    public static boolean isMonitorable(PrintQueue printQueue) {
        // A null queue is never monitorable, but a queue with a null state is.
        return printQueue != null && !PrintQueueState.LOG_ONLY.equals(printQueue.getPrintQueueState());
    }

    /**
     * The job numbers the spooler holds (not completed) in each loaded queue, by queue number;
     * the lists may be changed by the caller.
     */
    public Map<Integer, List<Integer>> generateJobsPerQueueMap() {
        CUPSIPPManager ippManager = getIPPManager();
        Map<Integer, List<Integer>> jobsPerQueue = new HashMap<>();
        // Every loaded queue is asked, log-only ones too.
        for (PrintQueue printQueue : printQueues.values()) {
            IPPMessage response = ippManager.getJobs(printQueue.getQueueName());
            // No response at all is a connection failure and stops the whole listing.
            if (response == null) {
                throw new IllegalStateException("CUPS communications failure listing jobs of "
                                                + printQueue.getQueueName());
            }
            if (!response.getStatusCode().isSuccessful()) {
                log.debug("CUPS cannot list jobs of " + printQueue.getQueueName() + ": " + response.getStatusCode());
                // A refusal only leaves this queue out of the map.
                continue;
            }
            List<Integer> jobNos = new ArrayList<>();
            for (IPPAttributeSet job : response.getAttributeSets(IPPAttributeTagType.JobTag)) {
                IPPValueSet jobId = job.getValueSet(IPPAttributeType.JOB_ID);
                // Job entries without a job id are skipped.
                if (jobId != null) {
                    jobNos.add(jobId.getEntry().getInt());
                }
            }
            jobsPerQueue.put(printQueue.getQueueNo(), jobNos);
        }
        return jobsPerQueue;
    }

    public Collection<PrintJobStateTracker> getPrintJobStateTrackers() {
        return jobStateTrackers.values();
    }

    /** The agent's state of a spooler job, or null when it has none. */
    public JobState getPrintJobState(int queueNo, int jobNo) {
        PrintJobStateTracker tracker = jobStateTrackers.get(queueNo);
        return tracker == null ? null : tracker.getJobState(jobNo);
    }

    /** Sets the agent's state of a spooler job; null clears it. */
    public void setJobState(int queueNo, int jobNo, JobState jobState) {
        // Clearing never creates a tracker. Setting a state creates one even for a queue that is
        // not loaded, and the next loadQueues drops it.
        PrintJobStateTracker tracker = jobState == null ? jobStateTrackers.get(queueNo)
                : jobStateTrackers.computeIfAbsent(queueNo, PrintJobStateTracker::new);
        if (tracker != null) {
            tracker.setJobState(jobNo, jobState);
        }
    }

    /**
     * Marks a job as being redirected to another queue (release: released as it is redirected),
     * or clears the mark when redirect is false.
     */
    public void setJobRedirect(int queueNo, int jobNo, boolean redirect, boolean release) {
        if (redirect) {
            // The key joins queue and job number with a colon, so job 12 of q3 is "3:12".
            redirectJobs.put(queueNo + ":" + jobNo, release);
        } else {
            redirectJobs.remove(queueNo + ":" + jobNo);
        }
    }

    public boolean isJobRedirect(int queueNo, int jobNo) {
        // Only a redirect without release counts here, so at most one of isJobRedirect and
        // isJobRedirectAndRelease is true for a job.
        return Boolean.FALSE.equals(redirectJobs.get(queueNo + ":" + jobNo));
    }

    public boolean isJobRedirectAndRelease(int queueNo, int jobNo) {
        return Boolean.TRUE.equals(redirectJobs.get(queueNo + ":" + jobNo));
    }

    /** Cancels a job in the spooler. */
    public void cancelPrintJob(int queueNo, int jobNo) {
        PrintQueue printQueue = getPrintQueue(queueNo);
        if (printQueue == null) {
            log.warn("Cannot cancel job " + jobNo + " of unknown q" + queueNo);
            return;
        }
        // Works only on a CUPS spooler; getIPPManager throws otherwise.
        IPPMessage response = getIPPManager().cancelJob(printQueue.getQueueName(), jobNo);
        checkJobOperation(response, "cancel", printQueue, jobNo);
        log.debug("Cancelled q" + queueNo + " job " + jobNo);
    }

    /** Releases a held job in the spooler as it is, so that it prints. */
    public void releasePrintJobWithoutModification(int queueNo, int jobNo) {
        PrintQueue printQueue = getPrintQueue(queueNo);
        if (printQueue == null) {
            log.warn("Cannot release job " + jobNo + " of unknown q" + queueNo);
            return;
        }
        IPPMessage response = getIPPManager().releaseJob(printQueue.getQueueName(), jobNo);
        checkJobOperation(response, "release", printQueue, jobNo);
        log.debug("Released q" + queueNo + " job " + jobNo);
    }

    /** Fails when CUPS cannot be reached; a refusal (such as a job already gone) is only logged. */
    private static void checkJobOperation(IPPMessage response, String operation, PrintQueue printQueue, int jobNo) {
        if (response == null) {
            throw new IllegalStateException("CUPS communications failure trying to " + operation + " job " + jobNo
                                            + " of " + printQueue.getQueueName());
        }
        if (!response.getStatusCode().isSuccessful()) {
            log.info("CUPS refused to " + operation + " job " + jobNo + " of " + printQueue.getQueueName() + ": "
                     + response.getStatusCode());
        }
    }

    /** The driver (make and model) of each spooler queue, by queue name. */
    private Map<String, String> getSpoolerDrivers() {
        Map<String, String> drivers = new HashMap<>();
        IPPMessage response = getIPPManager().getPrinters();
        // Any failure yields an empty map, so loading the queues goes on without driver names.
        if (response == null || !response.getStatusCode().isSuccessful()) {
            log.warn("Cannot read the spooler's queues from CUPS");
            return drivers;
        }
        for (IPPAttributeSet printer : response.getAttributeSets(IPPAttributeTagType.PrinterTag)) {
            IPPValueSet name = printer.getValueSet(IPPAttributeType.PRINTER_NAME);
            IPPValueSet driver = printer.getValueSet(IPPAttributeType.PRINTER_MAKE_AND_MODEL);
            // Printers lacking a name or a driver are left out; a repeated name keeps the last
            // driver read.
            if (name != null && driver != null) {
                drivers.put(name.getEntry().getString(), driver.getEntry().getString());
            }
        }
        return drivers;
    }

    private CUPSIPPManager getIPPManager() {
        if (!PrintSpoolerType.CUPS.equals(getPrintSpooler())) {
            throw new UnsupportedOperationException("No access to the " + getPrintSpooler() + " spooler");
        }
        // A new manager for every call, built from the current print server.
        return new CUPSIPPManager(printServer);
    }

    /** LDAP price sheet rule matches of users; the agent checks none, so none are kept. */
    public static final class LdapRuleCache {
        public void reset() {
        }
    }
}
