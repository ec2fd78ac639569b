package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.databean.LogMsgDataBean;
import com.valvizo.exception.DataAccessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Nightly task that deletes the log messages in the database older than the policy's log life. */
public class PurgeLogMsgsNightlyTask extends BaseNightlyProcessTask {

	private static final Logger log = LoggerFactory.getLogger(PurgeLogMsgsNightlyTask.class);

	@Override
	public String getDescription() {
		return "Purge Expired Log Messages";
	}

	@Override
	public void performTask() throws DataAccessException {
		// The cut-off keeps the current time of day: a log life of 30 at 02:00 purges messages
		// older than 02:00 thirty days ago.
		int purged = new LogMsgDataBean().purgeLogMsgs(daysAgo(getSystemPolicy().getLogLife()));
		log.info("Purged " + purged + " log messages");
	}
}
