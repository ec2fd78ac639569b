package com.valvizo.nightlyprocess.processtasks;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlWorkUnit;

/**
 * Nightly task that recycles the database connections. Each unit of work opens its own connection
 * and closes it at its end, so no connection is left open to close here; the task opens a fresh one
 * from the settings, so a database that can no longer be reached fails the task and is retried.
 */
public class RecycleDataSourceConnectionsNightlyTask extends BaseNightlyProcessTask {

	@Override
	public String getDescription() {
		return "Recycle Data Source Connections";
	}

	@Override
	public void performTask() throws DataAccessException {
		// Only opens a connection. A failure throws DataAccessException and leaves the task
		// pending for the retry.
		SqlWorkUnit.openDatabase();
	}
}
