package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.databean.ScheduledQuotaDataBean;
import com.valvizo.exception.DataAccessException;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nightly task that adds the scheduled quotas that are due to their accounts' balances and
 * schedules each one's next run.
 */
public class ScheduledQuotaNightlyTask extends BaseNightlyProcessTask {

	private static final Logger log = LoggerFactory.getLogger(ScheduledQuotaNightlyTask.class);

	@Override
	public String getDescription() {
		return "Scheduled Quota Process";
	}

	@Override
	public void performTask() throws DataAccessException {
		// The moment quotas are judged due is the run's current time, not midnight; a retry uses
		// its own, later time.
		int applied = new ScheduledQuotaDataBean().applyDueQuotas(new Timestamp(System.currentTimeMillis()));
		log.info("Applied " + applied + " scheduled quotas");
	}
}
