package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.databean.AccountingDataBean;
import com.valvizo.exception.DataAccessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nightly task that totals yesterday's printed jobs, pages and amount per account into the
 * Accounting table; a rerun replaces the day's totals.
 */
public class AccountingNightlyTask extends BaseNightlyProcessTask {

	private static final Logger log = LoggerFactory.getLogger(AccountingNightlyTask.class);

	@Override
	public String getDescription() {
		return "Accounting of Yesterday's Printed Jobs";
	}

	@Override
	public void performTask() throws DataAccessException {
		// Runs after the purges and before the scheduled quotas. The day is yesterday from
		// midnight, in the JVM's default time zone.
		int accounts = new AccountingDataBean().accountDay(yesterday());
		log.info("Accounted yesterday's printed jobs of " + accounts + " accounts");
	}
}
