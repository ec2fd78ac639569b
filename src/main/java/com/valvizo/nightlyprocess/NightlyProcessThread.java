package com.valvizo.nightlyprocess;

import com.valvizo.cache.CacheManager;
import com.valvizo.databean.DequeuedJobDataBean;
import com.valvizo.databean.SystemPolicyDataBean;
import com.valvizo.databean.TransactionDataBean;
import com.valvizo.databean.UserSessionDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.nightlyprocess.processtasks.AccountingDataExportNightlyTask;
import com.valvizo.nightlyprocess.processtasks.AccountingNightlyTask;
import com.valvizo.nightlyprocess.processtasks.CreditCardTranHistoryNightlyTask;
import com.valvizo.nightlyprocess.processtasks.DatabaseBackupNightlyTask;
import com.valvizo.nightlyprocess.processtasks.INightlyProcessTask;
import com.valvizo.nightlyprocess.processtasks.NotifyUsersNightlyTask;
import com.valvizo.nightlyprocess.processtasks.PurgeLogMsgsNightlyTask;
import com.valvizo.nightlyprocess.processtasks.PurgeLoginHistoryNightlyTask;
import com.valvizo.nightlyprocess.processtasks.PurgeLogsNightlyTask;
import com.valvizo.nightlyprocess.processtasks.RecycleDataSourceConnectionsNightlyTask;
import com.valvizo.nightlyprocess.processtasks.ScheduledQuotaNightlyTask;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.system.ClusteringDescriptor;
import com.valvizo.system.SystemProperties;
import com.valvizo.util.DateUtil;
import com.valvizo.value.PrintJob;
import com.valvizo.value.SystemPolicy;
import com.valvizo.value.Transaction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single background thread that waits until the configured time each day and runs the nightly
 * tasks in order. Tasks that finished are skipped on a retry the same night. A slave server runs
 * only its local tasks.
 */
public class NightlyProcessThread extends Thread
{	
	private static Logger log = LoggerFactory.getLogger(NightlyProcessThread.class);

	private static NightlyProcessThread instance = new NightlyProcessThread();
	/**
	 * Read once at class load; on a non-master the run skips the anonymization of shared data.
	 */
	private static boolean isClusterMaster = ClusteringDescriptor.getInstance().isMaster();
	/**
	 * Static so the task list is built once from the cluster role at class load, not per instance.
	 */
	private static final List< Class< ? extends INightlyProcessTask > > processTasks; // list of processes that need to be run each night
	private static final Map< Class< ? extends INightlyProcessTask>, Boolean > processToStatusMap; // map which stores whether or not a process has completed
	/**
	 * attempts is checked after being incremented, so the process gives up only after the fifth
	 * failed run of the night.
	 */
	private static final int MAX_ATTEMPTS = 4; // the max number of times the process will attempt to run before failing and waiting until the next day
	private static final int RETRY_DELAY = 30;

	private int attempts;	
	private long sleepTime;
	private volatile boolean isSleeping = false;
	private volatile boolean abortThread = false;

	static {
		processTasks = new ArrayList< Class< ? extends INightlyProcessTask > >();
		processToStatusMap = new HashMap< Class< ? extends INightlyProcessTask>, Boolean >();
		
		/* 
		 *  PLEASE NOTE: The order the tasks are added matter, they are processed in the given order.
		 */
		// any nightly process task that must also run on slave servers should go in this block
		{
			// A node whose role is "slave" runs only local log purging and connection recycling;
			// shared-data tasks run once, on the master.
			boolean localOnly = SystemProperties.getInstance().getGTXClusterRole().equals("slave");

			processTasks.add( PurgeLogsNightlyTask.class );
			
			// tasks that only run on master
			if( !localOnly)
			{
				processTasks.add( PurgeLogMsgsNightlyTask.class );
				processTasks.add( PurgeLoginHistoryNightlyTask.class );
				processTasks.add( AccountingNightlyTask.class );
				processTasks.add( ScheduledQuotaNightlyTask.class );
                processTasks.add( CreditCardTranHistoryNightlyTask.class );
                processTasks.add(AccountingDataExportNightlyTask.class);
                processTasks.add( DatabaseBackupNightlyTask.class );
	        	processTasks.add( NotifyUsersNightlyTask.class );
			}
			// Runs last so every earlier task has finished with its database connections before
			// the pool is recycled.
			processTasks.add( RecycleDataSourceConnectionsNightlyTask.class );
		}
	}

	public static NightlyProcessThread getInstance()
	{
		return instance;
	}

	private NightlyProcessThread()
	{
		super( "NightlyProcessThread" );
	}

	private void setSleepTime( long sleepTime ) {
		this.sleepTime = sleepTime;
	}

	private long getSleepTime() {
		return sleepTime;	
	}

	private void setSleeping( boolean isSleeping ) {
		this.isSleeping = isSleeping;
	}

	private boolean isSleeping() {
		return isSleeping;
	}

	private boolean isAbortThread() {
		return abortThread;
	}

	private void setAbortThread( boolean abortThread ) {
		this.abortThread = abortThread;
	}

	private void sleep() throws InterruptedException {
		isSleeping = true;
		sleep( sleepTime );
		isSleeping = false;
	}

	/**
	 * The task of this method is to execute each task in the nightly process. If a failure occurs then
	 * it should be re attempted, if a certain number of failures have occurred then the process should
	 * wait until tomorrow night.
	 */
	public void run() {
		// close ophran sessions.
		try {
			// Runs once at thread start, whatever the cluster role, because any session still open
			// after a restart is orphaned.
			new UserSessionDataBean().closeOrphanedUserSessions();
		} catch (DataAccessException ex) {
			log.error( "Database error occuured attempting to close Orphaned user sessions)", ex );			
		}
		resetNightlyProcess();

		while( !abortThread ) {
			try {
				// Sleep until the process should execute
				sleep();
				attempts++;
				// Iterate through each of the processes
				log.info( "====================================================" );
				log.info( "Nightly Process Task Starting" );
				try {
					Iterator< Class< ? extends INightlyProcessTask > > processesIterator = processTasks.iterator();
					while( processesIterator.hasNext() ) {
						String processDescription = "";
						Class< ? extends INightlyProcessTask > taskClass = processesIterator.next();
						Boolean statusValue = processToStatusMap.get( taskClass ); // grab the boolean which represents the status of this process
						// Lets a retry resume after the last task that succeeded instead of
						// repeating finished work.
						if( statusValue != null && statusValue ) {
							continue; // if status is complete then continue
						}
						try {							
							// Execute each of the tasks
							INightlyProcessTask nightlyProcessTask = taskClass.newInstance();
							processDescription = nightlyProcessTask.getDescription();
							log.info("Nightly Process Performing task: " + processDescription );
							
							nightlyProcessTask.performTask();
							
							processToStatusMap.put( taskClass, true ); // update process status to true since it completed successfully
							log.info("Nightly Process Completed task: " + processDescription );
							
						} catch (InstantiationException | IllegalAccessException ex) {
							log.error("Unable to create instance of: " + taskClass, ex );
							// Rethrown so the remaining tasks are skipped; the outer catch
							// schedules a retry and later tasks stay pending.
							throw ex;							
						} catch (Exception ex) {
							log.error("Error performing task: " + processDescription, ex );
							throw ex;
						}
					}

					//Anonymize the notes in the Transaction and filename in the print jobs
					if(isClusterMaster && SystemProperties.getInstance().isSanitizeFilename()) {
						log.info( "Anonymization of filenames and usernames on the print jobs"  );
						sanitizeFileName();

						log.info( "Anonymization of transaction record"  );
						sanitizeTransaction();
					}
					// If we made it here then the process was successful
					resetNightlyProcess();	
					log.info("Nightly Process Task Completed Successfully");
					log.info("====================================================");
					if( SystemProperties.getInstance().isNightlyReset() ) {
						log.info("Restarting...");
						// Exit code 3 lets whatever supervises the process tell a planned nightly
						// restart from other exits.
						System.exit(3);
					}
				} catch (Exception e) 
				{
					// If an error occurs in the nightly process either re attempt or wait until tomorrow
					if( attempts > MAX_ATTEMPTS ) {
						// If the max number of attempts has been reached then wait until tomorrow
						log.error( "Nightly Process failed " +  MAX_ATTEMPTS + " times, will try again tomorrow." );
						resetNightlyProcess();
					} else {
						// If the max number of attempts has not been reached then try again in a half hour
						log.warn( "Error in Nightly Process, will try again in 30 minutes." );
						delayNightlyProcessRetry();
					}
				}				
			} catch ( InterruptedException ex ) {
				// Interrupts from runNow and reconfigureNightlyProcess must not stop the loop;
				// only abort sets the flag that ends it.
				if( !abortThread ) {
					// If this is not a legitimate interrupted exception then we should continue running
					continue;
				}
				break;
			} catch ( Exception e ) {
				log.info("Error in Nightly Process Thread", e );
			}
		}
	}

	private void sanitizeTransaction() throws DataAccessException {
		SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
		try {
			workUnit.begin();

			TransactionDataBean transactionDataBean = new TransactionDataBean( workUnit );
			List<Transaction> transactions = transactionDataBean.getTranHistory();

			if(transactions != null) {
				log.debug("Transaction List Size: " + transactions.size());
				for(Transaction transaction : transactions)
				{	
					// reassign to account key 5, mark as updated by 'admin' and anonymize the notes
					transaction.setAccountKey(5);
					transaction.setUpdateByAccountID("admin");
					transaction.setNote("anonymized the notes");
					// All rows are written in one work unit, so any failure rolls back the whole
					// batch and fails the run, which is then tried again.
					transactionDataBean.persistToHistory(transaction);

				}
			}
		}catch (Exception ex) {
			workUnit.rollbackOnEnd();
			log.error("Exception when sanitizing Transactions: "+ ex.getMessage());
			throw ex;
		}finally {
			try {
				workUnit.end();
			}catch (Exception endEx) {
				log.error("Error releasing database connection in sanitizeTransaction", endEx );
			}
		}
	}

	private void sanitizeFileName() throws DataAccessException {

		SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
		try{
			workUnit.begin();
			DequeuedJobDataBean dequeuedJobDataBean = new DequeuedJobDataBean(workUnit);
			List<PrintJob> jobList = dequeuedJobDataBean.getDequeuedJobs();

			if(jobList != null) {
				log.debug("Job List Size: " + jobList.size());
				for (PrintJob printJob : jobList)
				{
					// replace user name, notify name, ValviZo user name and document title with constants
					printJob.setUserName("anonymous");
					printJob.setNotifyName("anonymous");
					printJob.setValviZoUsername("GUEST");
					printJob.setDocumentTitle("FileName");
					// As with transactions, one failure rolls back every job changed in this pass.
					printJob = dequeuedJobDataBean.persist(printJob);

				}
			}
		}catch (Exception ex) {
			workUnit.rollbackOnEnd();
			log.error("Exception when sanitizing filename: "+ ex.getMessage());
			throw ex;
		}finally {
			try {
				workUnit.end();
			}catch (Exception endEx) {
				log.error("Error releasing database connection in sanitizeFileName", endEx );
			}
		}
	}


	private void resetNightlyProcess() {
		attempts = 0;
		processToStatusMap.clear();
		
		Calendar configuredTime = DateUtil.timestamp2Cal( CacheManager.getSystemPolicyCache().getSystemPolicy().getNightlyProcessExecutionTime() );
		Calendar nightlyProcessExecutionTime = new GregorianCalendar();
		nightlyProcessExecutionTime.set( Calendar.HOUR_OF_DAY, configuredTime.get( Calendar.HOUR_OF_DAY ) );
		nightlyProcessExecutionTime.set( Calendar.MINUTE, configuredTime.get( Calendar.MINUTE ) );
        nightlyProcessExecutionTime.set( Calendar.SECOND, configuredTime.get( Calendar.SECOND ) );
        nightlyProcessExecutionTime.set( Calendar.MILLISECOND, configuredTime.get( Calendar.MILLISECOND ) );
		Calendar currentTime = new GregorianCalendar();
		// Pushing "now" forward by a minute makes a run time less than a minute away move to
		// tomorrow, so the sleep can never be negative.
		currentTime.add( Calendar.MINUTE, 1 ); // avoid creating a negative sleep time which would lead to the nightly process running incessantly
		
		// If we are after the time when we should run then the next run time should be tomorrow
		if( currentTime.after( nightlyProcessExecutionTime ) ) {
			nightlyProcessExecutionTime.add( Calendar.DATE, 1 );
		}

		// E.g. configured 02:00 with the time now 23:00 gives a sleep of about 3 hours, measured
		// from the actual current time.
		sleepTime = nightlyProcessExecutionTime.getTimeInMillis() - new GregorianCalendar().getTimeInMillis();
		
		try {
			SystemPolicyDataBean systemPolicyDataBean = new SystemPolicyDataBean();
			SystemPolicy systemPolicy = systemPolicyDataBean.getSystemPolicy();
			// Only the in-memory policy object is changed; no persist call follows.
			systemPolicy.setNightlyProcessExecutionTime(new Timestamp(System.currentTimeMillis()));
		} catch (Exception ex) {
			log.debug("Exception updating last Nightly Process: " + ex.getMessage());
		}
	}

	private void delayNightlyProcessRetry() {
		// try again in a half hour
		sleepTime = 1800000;
	}

	public void abort() {
		log.info("Stopping Nightly Process Task");
		abortThread = true;
		if( isSleeping ) {
			interrupt();
		}
		// A fresh instance is left for the next start, since a Thread that has ended cannot be
		// started again.
		instance = new NightlyProcessThread();
	}

	public void runNow() {
		log.info("Running Nightly Process Manually");
		if( isSleeping ) {
			// Zero makes the next sleep() return at once, so the tasks run immediately; it only
			// has effect while the thread is waiting.
			sleepTime = 0;
			interrupt();
		}
	}

	public void reconfigureNightlyProcess() {
		if( isSleeping ) {
			// Recomputes the sleep from the new configured time before waking the thread, so the
			// next sleep uses it.
			resetNightlyProcess();
			interrupt();
		}
	}
}
