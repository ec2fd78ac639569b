/*
 * Runs the agent's background maintenance loop on its own thread. Each cycle waits on a
 * pause/resume event, registers or updates the agent, reloads queue rules at most hourly, and
 * reconciles the jobs the database holds for this print server against the live spooler. Jobs to
 * dequeue or archive go out in batches. It then checks the CUPS notification subscription, prunes
 * old logs and temp files, and sleeps for the configured number of seconds. All work goes through
 * the shared AgentService and its cloudprintJobMap, and cycleCount paces the work done only every
 * third or fifth cycle.
 */
package com.valvizo.service;

import com.valvizo.archive.JobArchiveManager;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.extended.DequeueJobsContext;
import com.valvizo.extended.Price;
import com.valvizo.ipp.CUPSIPPManager;
import com.valvizo.ipp.IPPAttributeSet;
import com.valvizo.ipp.IPPMessage;
import com.valvizo.ipp.IPPValueSet;
import com.valvizo.ipp.type.IPPAttributeTagType;
import com.valvizo.ipp.type.IPPAttributeType;
import com.valvizo.printer.IPrinter;
import com.valvizo.printer.PrinterFactory;
import com.valvizo.printer.win32.JobInfo2;
import com.valvizo.printer.win32.JobStatus;
import com.valvizo.queue.JobState;
import com.valvizo.queue.PrintJobStateTracker;
import com.valvizo.system.SystemProperties;
import com.valvizo.threading.Event;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.DequeueActionType;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.types.QueueType;
import com.valvizo.util.DateUtil;
import com.valvizo.util.FileUtil;
import com.valvizo.util.StrUtil;
import com.valvizo.value.Account;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;
import com.valvizo.xmlrpc.AgentToGTXClientBean;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a thread named "Consistency"; abort stops it and wakeMeUp cuts its sleep short.
 */
public final class CleanupThread extends Thread {

	private static final Logger log = LoggerFactory.getLogger(CleanupThread.class);
	
	private static final int NAPTIME_SECONDS = 120;
	/**
	 * Static, so every instance shares one last-clean date; it starts at class-load time, so no
	 * log cleanup happens until the day-of-month changes.
	 */
	private static final Calendar lastClean = new GregorianCalendar();
	private final AgentService service;
	/**
	 * Volatile because abort and wakeMeUp run on other threads and the loop reads these flags.
	 */
	private volatile boolean abortThread = false;
	/**
	 * True only around the sleep call, so abort and wakeMeUp interrupt the sleep and not the event
	 * wait or a running step.
	 */
	private volatile boolean isSleeping = false;
	/**
	 * Only runConsistencyCheck increments this, so cycles with the check disabled do not advance
	 * the every-third and every-fifth schedules.
	 */
	private int cycleCount = 0;
	/**
	 * Null until the first refresh, which forces a rule reload on the first cycle.
	 */
	private Calendar lastServiceRefresh = null;		
	/**
	 * Matched as a prefix of a subscription's notify recipient, and also used as the recipient
	 * when creating one.
	 */
	private static final String CUPS_NOTIFY_RECIPIENT = "valvizo-notify";

	/**
	 * Event that pauses and resumes the cleanup cycle
	 */
	private final Event runnableEvent = new Event(false);

	/**
	 * Pausing and resuming act only on the wait at the top of a cycle; a cycle already running or
	 * sleeping carries on to its end.
	 */
	public void pauseCleanup() { runnableEvent.reset(); }
	public void resumeCleanup() { runnableEvent.signal(); }

    /**
     * The service must be ready for use when run starts, because each step calls it with no null
     * check.
     */
    public CleanupThread(AgentService service) {
		super("Consistency");
		this.service = service;
	}
	
	/**
	 * Timing and size constants
	 */
	private static final int logRetentionInDays = 30;
	private static final int millisInHour = 3600000;
	private static final int millisInMinute = 60000;
	private static final int maxJobs = 1000;
	private static final int autoDeletePurgeTime = 30; // 30 minutes

	/**
	 * Signals the event once so the first wait returns, then loops until abort is set. An
	 * exception from any step in the try ends the rest of that cycle's steps, though the thread
	 * still sleeps and loops.
	 */
	@Override
	public void run() {
		// Wake for the first run
		runnableEvent.signal();
		while (!abortThread) {
			try {
				runnableEvent.waitForSingleObject();
				
				// Throws on failure, which skips the consistency check and the later steps for
				// this cycle.
				checkRegistration();
				refreshServiceState();
				
				if (!SystemProperties.getInstance()
				                     .isDisableCleanupConsistencyCheck()) {
					runConsistencyCheck(); // Jobs, archive, queue states, locks, etc...
				}
				checkIPPSubscriptions();
				cleanLogs();
				cleanupTemp();
			} catch (Exception ex) {
				// Log it and keep looping
				log.warn("Exception occurred in cleanup thread: " + ex.getMessage(), ex);
			}
			
			try {
				isSleeping = true;
				// The configured timer is in seconds and is converted to milliseconds.
				sleep(SystemProperties.getInstance().getCleanupThreadSleepTimer()*1000);
				isSleeping = false;
			} catch (InterruptedException ex) {
				isSleeping = false;
				// An interrupt without abort comes from wakeMeUp, so the loop begins the next
				// cycle at once instead of finishing the sleep.
				if (abortThread) break;				
			}
		}
	}
	
	/**
	 * If the agent is already registered, only the print server record is updated; otherwise it
	 * registers. Either call may throw up to run.
	 */
	private void checkRegistration() throws Exception {
		if (AgentToGTXClientBean.getInstance().isAgentRegistered()) {
			service.updatePrintServer();
		} else {
			service.registerAgent();
		}
	}
	
	/**
	 * Reloads queue rules once at least an hour has passed. For example, after a refresh at 10:00,
	 * a cycle at 10:59 skips the reload and one at 11:01 runs it. The LDAP rule cache is reset on
	 * every cycle, whether or not the rules were reloaded.
	 */
	private void refreshServiceState() {
		// refresh rules on the agent every hour
		Calendar anHourAgo = new GregorianCalendar();
		anHourAgo.add(Calendar.HOUR, -1);  // an hour ago

		if ((lastServiceRefresh == null) || lastServiceRefresh.before(anHourAgo)) {
			
			// reload the queue rules for this print server
			service.loadQRulesForPrintServer();

			log.debug("Refreshed rules on Agent");

			lastServiceRefresh = new GregorianCalendar();
		}
		
		// Reset the ldap rule cache because things may have changed 
		service.getLdapRuleCache().reset();
	}

	
	private void cleanLogs() {
		try {			
			Calendar today = new GregorianCalendar();

			// Only the day-of-month is compared, so the first cycle after the date changes does
			// the cleanup.
			if (lastClean.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) {
				// Only try cleaning once per day
				Calendar thirtydaysago = new GregorianCalendar();
				thirtydaysago.add(Calendar.DAY_OF_MONTH, -logRetentionInDays);

				// Delete all log files over n days old
				File[] dirList = SystemProperties.getInstance().getLogsDirectory().listFiles();
				Calendar cal = new GregorianCalendar();
				// If listFiles returns null, the loop throws; the catch swallows it and lastClean
				// stays unchanged, so the next cycle tries again.
				for (File file : dirList) {
					// Only names that start with "agent." are considered, so other files in the
					// logs directory are left alone. A failed delete is ignored.
					if (file.getName().indexOf("agent.") == 0) {
						// Only cleanup our log files ("agent*")
						cal.setTimeInMillis(file.lastModified());
						if (cal.before(thirtydaysago)) {
							log.debug("Cleaning old log file: " + file.getCanonicalPath());
							file.delete();
						}
					}
				}

				// save the last clean time
				lastClean.setTimeInMillis(today.getTimeInMillis());
			}
		} catch (Exception e1) {
			// Intentionally doesn't log anything -- it makes no difference if these don't delete right now
		}	
	}

	/**
	 * Any failure here is reported only when extreme logging is on, and never stops the cycle.
	 */
	private void cleanupTemp() {
		try {
			String currentHomeDir = SystemProperties.getHomeDirectory().getAbsolutePath();
			Path dir = Paths.get(currentHomeDir, "temp");
			FileUtil.deleteOldFiles(dir, "tmp", maxJobs);

		} catch (Exception exOldFile) {
			if (SystemProperties.getInstance().isExtremeLoggingEnabled()){
				log.debug("Exception when trying to delete old files from temp dir: " + exOldFile.toString());
			}
		}
	}

	/**
	 * Any exception is logged and ends the check early. It can skip the final batch flush, the
	 * fix-up of leftover jobs and the archive cleanup.
	 */
	private void runConsistencyCheck() {
		
		cycleCount++;

		try {

			int printServerKey = service.getPrintServerKey();
			
			long startTime;
			long endTime;

			startTime = System.currentTimeMillis();
			reloadQueues(); // If the queue was just added or deleted...
			endTime = System.currentTimeMillis();

			startTime = System.currentTimeMillis();
			List<PrintJob> agentJobsFromDb = AgentToGTXClientBean.getInstance().getPrintJobs(printServerKey);
			endTime = System.currentTimeMillis();
			
			startTime = System.currentTimeMillis();
			// Each database job removes its number from this map below, so the numbers left
			// afterwards belong to jobs with no database record.
			Map<Integer, List<Integer>> queueToJobNosMap = service.generateJobsPerQueueMap();
			endTime = System.currentTimeMillis();

			// Only the key container gets the archive and dequeue settings and is sent to the
			// server. The number container gathers job numbers alongside it and is cleared with
			// it.
			DequeueJobsContext jobKeysContainer = new DequeueJobsContext();
			DequeueJobsContext jobNumsContainer = new DequeueJobsContext();
			setDequeueAndArchiveSettings(jobKeysContainer);
			
			int inRedirectCount = 0;

			// Clean up dequeued print jobs that live queues still reference
			startTime = System.currentTimeMillis();
			
			for (PrintJob printJob : agentJobsFromDb) {
				
				// Checked before each job, and each job adds at most one key, so the count reaches
				// exactly 1000 and a batch is sent before it can grow past that.
				if (jobKeysContainer.getTotalCount() == maxJobs) { // flush in batches
					performDequeuesArchivesAndLogging(jobKeysContainer, jobNumsContainer);
					jobKeysContainer.clearJobLists();
					jobNumsContainer.clearJobLists();
				}

				PrintQueue printQueue = service.getPrintQueue(printJob.getQueueNo());
				
				List<Integer> jobsForQueue = queueToJobNosMap.get(printJob.getQueueNo());
				if (jobsForQueue != null) {
					// Boxing the job number selects List.remove(Object) rather than remove(int
					// index), so the value is removed and not the entry at that position.
					jobsForQueue.remove(new Integer(printJob.getJobNo()));
				}
				
				// Jobs in a redirect state are only counted; they are never compared with the
				// spooler or queued for dequeue.
				if (service.isJobRedirect(printJob.getQueueNo(), printJob.getJobNo()) 
						|| service.isJobRedirectAndRelease(printJob.getQueueNo(), printJob.getJobNo())) { 
					inRedirectCount++;
				}
				else {
					setJobStateAndAddToContainers(printJob, printQueue, jobKeysContainer, jobNumsContainer);
				}
				
				// Untagged jobs are looked up in the cloud map by document title; once the entry
				// is more than four minutes old, the job's user name is updated through the server
				// channel.
				if (printJob.getClaimedByUser().equals(ClaimedByUserType.NotClaimed)) {
					// Expire expired jobs that havent been tagged and are from zCorePrint clients
					try {
						// check on the map whether the job has been waiting for more than 4 minutes
						ZprintJobInfo cloudPrintJob = service.cloudprintJobMap.get(printJob.getDocumentTitle());
						if (cloudPrintJob != null && timeExpired(cloudPrintJob.getCreatedDate(), 4)) {
							
								log.debug("--- **** PrintName wasn't tagged for the last 4 minutes for CloudPrintJobID: " + cloudPrintJob.getJobID() + " for " + cloudPrintJob.getUserName());
								// Update the job in the ValviZo database
								service.agentToGTXChannel.updatePrintJobUserName(cloudPrintJob, service.getPrintServer(),
																printJob.getQueueNo(), cloudPrintJob.getDeviceID(), true, cloudPrintJob.getJobID());
						}
					} catch (Exception ex) {
						if (log.isDebugEnabled()){
						    log.debug("Exception updating print job user name: " + ex.getMessage());
						}
					}
					
				}else if (printJob.getClaimedByUser().equals(ClaimedByUserType.ClaimedByneZcorePrint)) {
					try {
						//Check on the map if tagged or release;
						if(!StrUtil.isEmpty(printJob.getRefNo())){
							// Tagged jobs are keyed by reference number plus "_.pdf"; the entry is
							// removed once the job is claimed, so the four-minute update no longer
							// applies to it.
							ZprintJobInfo cloudPrintJob = service.cloudprintJobMap.get(printJob.getRefNo() + "_.pdf");
							if (cloudPrintJob != null) {
								log.debug("Removed Cloud PrintJobID "+ printJob.getRefNo() +" from the temp map, because PrintName " + printJob.getUserName() + " was tagged.");
								service.cloudprintJobMap.remove(printJob.getRefNo() + "_.pdf");
							}
						}
					} catch (Exception ex) {
						if (log.isDebugEnabled()){
						    log.debug("Exception removing cloud print job from map: " + ex.getMessage());
						}
					}
					
				}
					
			} 			

			// Flushes the jobs left after the last full batch of 1000; nothing is sent when the
			// container is empty.
			performDequeuesArchivesAndLogging(jobKeysContainer, jobNumsContainer);
			
			// Clean up expired jobs from cloudprintJobMap
			cleanupExpiredCloudPrintJobs();
			
			// Log memory usage statistics to monitor heap pressure
			logMemoryUsage();

			endTime = System.currentTimeMillis();
			
			if (inRedirectCount > 250){
				log.info("Caution: Jobs in redirect state is greater than 250 - this should be rare and could be a sign of a problem brewing.");
			}

			// Any jobs left in jobsPerQueueMap have no corresponding DB entry
			// Fix their status lock

			Set<Map.Entry<Integer,List<Integer>>> entrySet = queueToJobNosMap.entrySet();
			PrintQueue printQueue;
			List<Integer> jobNoList;
			// Entries still in the map have no database job. On unmonitored queues they are
			// released unchanged; on monitored queues any job with no tracked state is set to
			// Process.
			for (Map.Entry<Integer,List<Integer>> integerListEntry : entrySet) {				
				printQueue = service.getPrintQueue(integerListEntry.getKey());

				jobNoList = integerListEntry.getValue();

				// Jobs on unmonitored queues are released unchanged
				if (!AgentService.isMonitorable(printQueue)) {
					
					for (Integer jobNo : jobNoList) {
						service.releasePrintJobWithoutModification(integerListEntry.getKey(), jobNo);
					}
					
				} else {
					
					// Unboxes each job number; a null element in the list would throw here and end
					// the check.
					for (int jobNo : jobNoList) {
						JobState jobState = service.getPrintJobState(integerListEntry.getKey(), jobNo);
						if (jobState == null) {
							service.setJobState(integerListEntry.getKey(), jobNo, JobState.Process);
						}
					}
					
				}
			}
			
			// Runs on cycles 3, 6, 9 and so on of the counted cycles, to spread out the heavier
			// archive purge.
			if (cycleCount % 3 == 0) {
				startTime = System.currentTimeMillis();
				logQueueStateSummaries();
				cleanArchives();
				endTime = System.currentTimeMillis();
			}

		} catch (Exception ex) {
			log.error("Error occurred in cleanup thread: " + ex.toString(), ex);
		}
	}



	/**
	 * Choose what type of archive actions should or should not get archived
	 */
	private void setDequeueAndArchiveSettings(DequeueJobsContext dequeueJobsContext) {


		// All four actions are archived, but Dequeued is not in the dequeue set that follows; only
		// Bypass, Expired and Discard are.
		dequeueJobsContext.addSettingForArchiving(DequeueActionType.Bypass);
		dequeueJobsContext.addSettingForArchiving(DequeueActionType.Expired);
		dequeueJobsContext.addSettingForArchiving(DequeueActionType.Discard);
		dequeueJobsContext.addSettingForArchiving(DequeueActionType.Dequeued);

		dequeueJobsContext.addSettingForDequeuing(DequeueActionType.Bypass);
		dequeueJobsContext.addSettingForDequeuing(DequeueActionType.Expired);
		dequeueJobsContext.addSettingForDequeuing(DequeueActionType.Discard);
	}



	/**
	 * Dequeue and archive the collected jobs
	 */
	private void performDequeuesArchivesAndLogging(DequeueJobsContext jobKeysContainer, DequeueJobsContext jobNumsContainer) throws Exception {

		// Skips the server call when nothing was collected. Otherwise it sends the batch with
		// archiving tolerance off and no-account keys for both account arguments.
		if (jobKeysContainer.getTotalCount() > 0) {

			jobKeysContainer.setArchiveWithTolerance(false);
			AgentToGTXClientBean.getInstance().dequeueAndArchiveJobs(jobKeysContainer, Account.NO_ACCOUNT_KEY, Account.NO_ACCOUNT_KEY);
		}
	}



	/**
	 * Errors are logged at debug level only, so the check goes on with the queues already loaded.
	 */
	public void reloadQueues() {
		try {
			service.loadQueues(false, false);
		} catch (Exception eJustLogIt) {
			log.debug(" Error attempting to refresh the spooler queues. ", eJustLogIt);
		}
	}



	private void logQueueStateSummaries() {

		if (!log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
			return;
		}

		PrintQueue printQueue = null;
		for (PrintJobStateTracker qsv : service.getPrintJobStateTrackers()) {
			int queueNo = qsv.getQueueNo();
			printQueue = service.getPrintQueue(queueNo);
			qsv.getJobsPerStateAsSummaryString();
		}
	}



	/**
	 * Compare a database job with the spooler and add it to the dequeue containers as needed
	 */
	private void setJobStateAndAddToContainers(PrintJob printJob, PrintQueue printQueue,
			DequeueJobsContext jobKeysContainer, DequeueJobsContext jobNumsContainer) throws Exception {

		// Queries the spooler for one job. The queue is opened, read and closed again for every
		// job, and close runs even if getJob throws.
		if (!service.isJobRedirect(printJob.getQueueNo(), printJob.getJobNo())
				&& !service.isJobRedirectAndRelease(printJob.getQueueNo(), printJob.getJobNo())) {

			// Stays null when the spooler has no such job or a RuntimeException is caught, and
			// both cases count as the job not being in the queue.
			JobInfo2 spoolerJobInfo = null;
			IPrinter printer = PrinterFactory.getPrinter(service.getPrintSpooler());
			try {
				printer.open(printQueue.getQueueName());
				try {
					spoolerJobInfo = printer.getJob(printJob.getJobNo());
				} finally {
					printer.close();
				}
			} catch (RuntimeException ex) {
				log.info("Unexpected error in cleanup thread testing for live job status: " + ex.getMessage(), ex);
			}

			// A job the spooler marks Printed counts as gone even while it is still listed.
			boolean jobIsInQueue = spoolerJobInfo != null && !JobStatus.Printed.isSet(spoolerJobInfo.getStatusBits());
			JobState jobState = service.getPrintJobState(printJob.getQueueNo(), printJob.getJobNo());

			// On LPRng, a live job submitted after the database record is a newer job reusing the
			// same number. For example, a record from 09:00 against a live job from 09:30 is sent
			// with its own dequeue action and gets no spooler action.
			if (jobIsInQueue && PrintSpoolerType.LPRng.equals(service.getPrintSpooler())) {
				Date activeJobSubmittedTime = spoolerJobInfo.getSubmittedTime();
				Date recordedJobSubmittedTime = printJob.getSubmitted();
				if (activeJobSubmittedTime.after(recordedJobSubmittedTime)) {
					log.info("Skipping checks on job " + printJob.getJobNo() + " submitted at "
							+ DateUtil.formatDateTime(recordedJobSubmittedTime)
							+ " that is still present in our database to keep duplicate, active job safe that was submitted at "
							+ DateUtil.formatDateTime(activeJobSubmittedTime));
					jobKeysContainer.add(printJob.getDequeAction(), printJob.getKey());
					return;
				}
			}

			// A manual discard takes precedence over every later check, including a missing queue,
			// so the job is recorded as Discard and its tracked state is cleared.
			if (JobState.ManualDiscard.equals(jobState)) {
				log.debug("q" + printJob.getQueueNo() + " job " + printJob.getJobNo() + " marked as manual discard.");
				service.setJobState(printJob.getQueueNo(), printJob.getJobNo(), null);
				jobKeysContainer.add(DequeueActionType.Discard, printJob.getKey());
				jobNumsContainer.add(DequeueActionType.Discard, printJob.getJobNo());
				return;
			}

			// A database job whose queue is no longer loaded is marked Bypass without contacting
			// the spooler.
			if (printQueue == null) {
				log.error("q" + printJob.getQueueNo() + " not found in Agent, job " + printJob.getJobNo()
						+ " marked as bypass.");
				jobKeysContainer.add(DequeueActionType.Bypass, printJob.getKey());
				jobNumsContainer.add(DequeueActionType.Bypass, printJob.getJobNo());
				service.setJobState(printJob.getQueueNo(), printJob.getJobNo(), null);

			} else if (printJob.getDequeAction().equals(DequeueActionType.Expired)) {
				// An expired job is cancelled only if still live, but is recorded as Expired
				// either way.
				if (jobIsInQueue) {
					service.cancelPrintJob(printJob.getQueueNo(), printJob.getJobNo());
				}
				jobKeysContainer.add(DequeueActionType.Expired, printJob.getKey());
				jobNumsContainer.add(DequeueActionType.Expired, printJob.getJobNo());

			} else if (printJob.getDequeAction().equals(DequeueActionType.None)) {
				// A job with no pending action that is gone from the spooler and has no tracked
				// state is bypassed. With tracked state, the purge and expiry checks below decide
				// instead.
				if (!jobIsInQueue && service.getPrintJobState(printJob.getQueueNo(), printJob.getJobNo()) == null) {
					log.info("q" + printJob.getQueueNo() + " job " + printJob.getJobNo()
							+ " not found in queue - marked as bypass.");
					service.setJobState(printJob.getQueueNo(), printJob.getJobNo(), null);
					jobKeysContainer.add(DequeueActionType.Bypass, printJob.getKey());
					jobNumsContainer.add(DequeueActionType.Bypass, printJob.getJobNo());
				}
				// The auto-delete purge is checked before expiry, so a job matching both is
				// recorded as Discard, not Expired; a job bypassed above is neither.
				else if (isAutoDeletePurge(printJob, printQueue)) {
					// Auto-delete cancels the spooler job and records it as Discard.
					service.cancelPrintJob(printJob.getQueueNo(), printJob.getJobNo());
					jobKeysContainer.add(DequeueActionType.Discard, printJob.getKey());
					jobNumsContainer.add(DequeueActionType.Discard, printJob.getJobNo());
				} else if (hasExpired(printJob, printQueue)) {
					service.cancelPrintJob(printJob.getQueueNo(), printJob.getJobNo());
					jobKeysContainer.add(DequeueActionType.Expired, printJob.getKey());
					jobNumsContainer.add(DequeueActionType.Expired, printJob.getJobNo());
				}

			} else if (jobIsInQueue && !PrintSpoolerType.CUPS.equals(service.getPrintSpooler())) {
				// Reached for other dequeue actions while the job is still live on a non-CUPS
				// spooler. LPRng jobs are always re-released; others are re-released only when
				// paused.
				boolean releaseJobAgain = false;
				if (PrintSpoolerType.LPRng.equals(service.getPrintSpooler())) {
					releaseJobAgain = true;
				} else if (JobStatus.Paused.isSet(spoolerJobInfo.getStatusBits())) {
					releaseJobAgain = true;
				}
				if (releaseJobAgain) {
					if (!printJob.getDequeAction().equals(DequeueActionType.Discard)
							&& !printJob.getDequeAction().equals(DequeueActionType.Expired)) {
						performIntelligentJobRelease(printQueue, printJob);
					} else {
						service.cancelPrintJob(printJob.getQueueNo(), printJob.getJobNo());
						jobKeysContainer.add(DequeueActionType.Dequeued, printJob.getKey());
						jobNumsContainer.add(DequeueActionType.Dequeued, printJob.getJobNo());
					}
				}

			} else if (!jobIsInQueue) {
				// Any job no longer live on the spooler, CUPS included, is recorded as Dequeued
				// and its tracked state cleared. A live CUPS job in this branch is left as it is.
				service.setJobState(printJob.getQueueNo(), printJob.getJobNo(), null);
				jobKeysContainer.add(DequeueActionType.Dequeued, printJob.getKey());
				jobNumsContainer.add(DequeueActionType.Dequeued, printJob.getJobNo());
			}
		}
	}



	/**
	 * Re-release a job that is still held in a live queue
	 */
	private void performIntelligentJobRelease(PrintQueue printQueue, PrintJob printJob) throws Exception {

		// Direct printer queues release the existing spooler job in place; any other queue type
		// asks the server to release the job by its key.
		if (printQueue.getQueueType().equals(QueueType.RealPrinter)) {

			// If direct, release the existing job
			log.info("Cleanup thread is DIRECT re-releasing job #" + printJob.getJobNo() + " for queue #" + printJob.getQueueNo());
			
			service.releasePrintJobWithoutModification(printJob.getQueueNo(), printJob.getJobNo());

		} else {

			log.info("Cleanup thread is HIGH LEVEL re-releasing job #" + printJob.getJobNo() + " for queue #" + printJob.getQueueNo());
			AgentToGTXClientBean.getInstance().releaseLoadBalancePrintJob(printJob.getKey());
		}
	}



	/**
	 * periodically clean/purge printer archive files
	 */
	private void cleanArchives() {

		// An exception on one queue stops the purge of later queues and also skips the
		// inactive-folder purge.
		try {
			JobArchiveManager jobArchiveManager = new JobArchiveManager();
			List<Integer> activeQueueNoList = new ArrayList<Integer>();

			for (PrintQueue printQueue : service.getMonitoredQueues()) {
				
				int queueNo = printQueue.getQueueNo();
				activeQueueNoList.add(queueNo);
				// Hours are converted to milliseconds, with the cast done first so the product is
				// a long. For example, 720 hours is 2,592,000,000 ms, which is more than an int
				// can hold.
				long lifeSpanInMs = (long) printQueue.getJobHistoryLifeSpan() * millisInHour;
				int purgeCount = jobArchiveManager.purgeExpired(service.getPrintServerKey(), queueNo, lifeSpanInMs, service.agentToGTXChannel);

				if (purgeCount > 0) {
					log.debug("Purged " + purgeCount + " archived jobs from q" + queueNo + ' ' + printQueue.getQueueName());
				}
				int removedEntries = jobArchiveManager.removeArchivedEntry(service.getPrintServer(), queueNo);
				if (removedEntries > 0) {
					log.debug("Removed " + removedEntries + " archived entries from q" + queueNo + ' ' + printQueue.getQueueName());
				}
			}

			// Also, clean abandoned archive directories or archives if user deleted the queue
			jobArchiveManager.purgeInactiveArchiveFolders(service.getPrintServerKey(), activeQueueNoList);

		} catch (Exception e) {
			log.error("Error purging archived files.", e);
		}
	}

	/**
	 * Looks to see if a print job has expired using a combination of the number of minutes from the queue settings,
	 * the jobs submission time, whether it has been paid for or not, and whether it has been claimed.
	 */
	private static boolean hasExpired(PrintJob printJob, PrintQueue printQueueOfJob) {
		
		// An Expired dequeue action wins before any time check.
		if (printJob.getDequeAction().equals(DequeueActionType.Expired)) {
			return true;
		}

		// Partly paid jobs use the partial-paid expiry and all others the job expiry, both in
		// minutes; zero turns that check off.
		int expireTime = printJob.getAmountPaid().greaterThan(Price.Zero) ? printQueueOfJob.getPartialPaidExpiry() : printQueueOfJob.getJobExpiry();
		
		Timestamp submitted = printJob.getSubmitted();
		
		// For example, with a 60-minute expiry, a job submitted 70 minutes ago has expired and one
		// submitted 50 minutes ago has not.
		if ((expireTime > 0) && submitted.before(new Date(new Date().getTime() - ((long) expireTime * millisInMinute)))) {
			return true;
		}
		// Expire unclaimed jobs as per the unclaimed expiry queue setting
		int unclaimedExpireTime = printQueueOfJob.getUnclaimedExpiry();
		// The unclaimed expiry applies only to jobs never claimed, or to jobs claimed at the
		// client by the GUEST user name, compared without regard to case.
		if ((unclaimedExpireTime > 0) && submitted.before(new Date(new Date().getTime() - ((long) unclaimedExpireTime * millisInMinute)))) {

			if (ClaimedByUserType.NotClaimed.equals(printJob.getClaimedByUser())) {
				return true;
			} else if (ClaimedByUserType.ClaimedAtClient.equals(printJob.getClaimedByUser())
						&& "GUEST".equalsIgnoreCase(printJob.getValviZoUsername())) {
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * True for a Discard action, or when the job was dequeued by the queue's auto-delete rule and
	 * is old enough. A null dequeue rule never matches.
	 */
	private static boolean isAutoDeletePurge(PrintJob printJob, PrintQueue printQueueOfJob) {
		if (printJob.getDequeAction().equals(DequeueActionType.Discard)) {
			return true;
		}

		// An expiry between 1 and 29 minutes is used as the wait; zero, or 30 and above, falls
		// back to 30 minutes. For example, with a 10-minute expiry a job submitted 12 minutes ago
		// is purged, and with a 45-minute expiry it waits 30.
		if ((printJob.getDequeByRule() != null)
				&& printJob.getDequeByRule().equals(printQueueOfJob.getAutoDeleteQRuleKey())) {

			int expireTime = printJob.getAmountPaid().greaterThan(Price.Zero) ? printQueueOfJob.getPartialPaidExpiry() : printQueueOfJob.getJobExpiry();
			Timestamp submitted = printJob.getSubmitted();

			// If the expire time is set below the purge time, delete after it is reached, otherwise wait 30 minutes
			
			if ((expireTime > 0) && (expireTime < autoDeletePurgeTime)) {
				if (submitted.before(new Date(new Date().getTime() - (expireTime * millisInMinute)))) {
					return true;
				}
			} else if (submitted.before(new Date(new Date().getTime() - (autoDeletePurgeTime * millisInMinute)))) {
				return true;
			}
		}

		return false;
	}



	/**
	 * Make sure we're set up to receive notification of IPP spooler activity if running CUPS print spooler.
	 */
	private void checkIPPSubscriptions() {

		// Runs on every cycle, so a lost CUPS subscription is created again on the next cycle.
		if (PrintSpoolerType.CUPS.equals(service.getPrintSpooler())) {

			// A null response means CUPS could not be reached, and the check stops until the next
			// cycle.
			CUPSIPPManager ippManager = new CUPSIPPManager(service.getPrintServer());
			IPPMessage response = ippManager.getServerSubscriptions();

			if (response == null) {
				log.warn("CUPS communications failure -- Make sure CUPS service is running");
				return;
			}

			boolean valvizoSubscriptionFound = false;

			for (IPPAttributeSet serverSubscription : response.getAttributeSets(IPPAttributeTagType.SubscriptionTag)) {

				// A single-valued notify-recipient-uri is used first; otherwise a single-valued
				// notify-recipient is used. Multi-valued or missing attributes give no notifier.
				IPPValueSet notifyRecipientUri = serverSubscription.getValueSet(IPPAttributeType.NOTIFY_RECIPIENT_URI);
				String notifier = null;

				if ((notifyRecipientUri != null) && (notifyRecipientUri.getEntryCount() == 1)) {
					notifier = notifyRecipientUri.getEntry().getString();
				} else {
					IPPValueSet notifyRecipient = serverSubscription.getValueSet(IPPAttributeType.NOTIFY_RECIPIENT);

					if ((notifyRecipient != null) && (notifyRecipient.getEntryCount() == 1)) {
						notifier = notifyRecipient.getEntry().getString();
					}
				}

				// The prefix match also accepts recipients that add parameters after the name.
				if ((notifier != null) && notifier.startsWith(CUPS_NOTIFY_RECIPIENT)) {
					valvizoSubscriptionFound = true;
					break;
				}
			}

			// Creates the subscription only when none of the existing ones matched, and logs setup
			// hints when CUPS refuses.
			if (!valvizoSubscriptionFound) {
				response = ippManager.createSubscription(CUPS_NOTIFY_RECIPIENT);

				if (!response.getStatusCode().isSuccessful()) {
					log.error("Error creating CUPS notification subscription: " + response.getStatusCode());
					log.warn("Check user and permissions for CUPS and Agent service accounts " + "and spool directory "
							+ service.getPrintServer().getSpoolFileDirectory() + '.' + "  "
							+ "Verify Agent service account is a member of SystemGroup directive in cupsd."
							+ "conf.  Verify cups/notifier/" + CUPS_NOTIFY_RECIPIENT + " symlink exists.");
				} else {
					log.info("Successfully created CUPS notification subscription.");
				}
			}
		}
	}



	/**
	 * After the flag is set, the loop exits at its next check. It is interrupted only when
	 * sleeping, so a running cycle first completes.
	 */
	public void abort() {
		
		abortThread = true;
		
		if (isSleeping) {
			interrupt();
		}
	}

	/**
	 * Has no effect unless the thread is sleeping; then the interrupt starts the next cycle at
	 * once.
	 */
	public void wakeMeUp() {
		
		if (isSleeping) {
			interrupt();
		}
	}

	/**
	 * Checks whether the given number of minutes has passed since the creation time.
	 */
	private boolean timeExpired(Timestamp createdDate, int minutes) {
		// A null creation date throws inside the try and yields false, so such entries never count
		// as expired.
		boolean expired = false;

		try {
			Timestamp actualTimeStampDate = null;
			Date actual = new Date();
			actualTimeStampDate = new Timestamp(actual.getTime());

			// For example, with a creation time of 10:00 and 4 minutes, this is true from just
			// after 10:04.
			expired = (createdDate.getTime() + minutes * millisInMinute) < actualTimeStampDate.getTime();

		} catch (Exception ex) {}

		return expired;
	}

	/**
	 * Logs the JVM heap usage and the cloud print job map size when usage is high or periodically.
	 */
	private void logMemoryUsage() {
		// Percentages are taken against the JVM maximum heap, not the currently allocated total.
		try {
			Runtime runtime = Runtime.getRuntime();
			long maxMemory = runtime.maxMemory();      // Maximum memory JVM will attempt to use
			long totalMemory = runtime.totalMemory();  // Total memory currently allocated
			long freeMemory = runtime.freeMemory();    // Free memory within allocated total
			long usedMemory = totalMemory - freeMemory; // Currently used memory
			
			// Calculate percentages
			double usedPercentage = (double) usedMemory / maxMemory * 100.0;
			// For example, 700 MB used of a 1024 MB maximum is 68.4 percent, which is above 60 and
			// so is logged.
			double totalPercentage = (double) totalMemory / maxMemory * 100.0;
			
			// Log memory stats if usage is high (>60%) or periodically
			if (usedPercentage > 60 || cycleCount % 5 == 0) {
				// Logs when usage is above 60 percent or on every fifth counted cycle, along with
				// the cloud map size.
				log.info(String.format(
						"Memory Usage: Used=%dMB (%.1f%%), Total=%dMB (%.1f%%), Max=%dMB, CloudJobMap=%d",
						usedMemory / 1024 / 1024, usedPercentage,
						totalMemory / 1024 / 1024, totalPercentage,
						maxMemory / 1024 / 1024,
						service.cloudprintJobMap.size()));
			}
			
			// Warn if memory usage is critically high
			if (usedPercentage > 80) {
				// Above 80 percent, a warning is logged as well as the info line.
				log.warn(String.format(
						"CRITICAL: Memory usage is high at %.1f%%. Consider increasing heap size or investigating memory leaks.",
						usedPercentage));
			}
		} catch (Exception ex) {
			log.error("Exception during memory usage logging: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Cleans up expired cloud print jobs from the in-memory cloudprintJobMap.
	 * 
	 * Jobs older than 10 minutes are considered expired and will be removed.
	 */
	private void cleanupExpiredCloudPrintJobs() {
		try {
			// Runs after the job loop, so an untagged entry can get the four-minute user update
			// before it is dropped here at ten minutes.
			if (service.cloudprintJobMap.isEmpty()) {
				return; // Nothing to clean up
			}
			
			int initialSize = service.cloudprintJobMap.size();
			int removedCount = 0;
			
			// Iterate through map and remove expired jobs (older than 10 minutes)
			Iterator<Map.Entry<String, ZprintJobInfo>> iterator = service.cloudprintJobMap.entrySet().iterator();
			
			while (iterator.hasNext()) {
				Map.Entry<String, ZprintJobInfo> entry = iterator.next();
				ZprintJobInfo jobInfo = entry.getValue();
				
				// Entries with a null value are kept, and entries with a null creation date are
				// never counted as expired.
				if (jobInfo != null && timeExpired(jobInfo.getCreatedDate(), 10)) {
					if (log.isDebugEnabled()) {
						log.debug("Removing expired cloud print job from map: JobID=" + jobInfo.getJobID() + 
								", User=" + jobInfo.getUserName() + 
								", Age=" + ((System.currentTimeMillis() - jobInfo.getCreatedDate().getTime()) / millisInMinute) + " minutes");
					}
					// Removing through the iterator avoids the ConcurrentModificationException
					// that Map.remove would cause during the loop.
					iterator.remove();
					removedCount++;
				}
			}
			
			if (removedCount > 0) {
				log.info("Cleaned up " + removedCount + " expired cloud print jobs from memory map (was " + initialSize + ", now " + service.cloudprintJobMap.size() + ")");
			}
			
			// Warn if the map is getting too large
			if (service.cloudprintJobMap.size() > 500) {
				// Warns on every cycle while more than 500 entries remain after cleanup.
				log.warn("Cloud print job map is large: " + service.cloudprintJobMap.size() + " jobs. This may indicate a memory leak or high load.");
			}
			
		} catch (Exception ex) {
			log.error("Exception during cloud print job map cleanup: " + ex.getMessage(), ex);
		}
	}
}
