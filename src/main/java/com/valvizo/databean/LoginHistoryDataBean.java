package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.LoginHistoryTable;

import java.util.Calendar;

/** Purges the LoginHistory table, the record of user logins. */
public class LoginHistoryDataBean extends DatabaseAccessor {
	/**
	 * Runs on the caller's unit of work, so the purge stands or falls with the caller's other
	 * statements.
	 */
	public LoginHistoryDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/** Deletes the logins made before the expiry date and returns how many were deleted. */
	public int purgeLoginHistory(Calendar expiryDate) throws DataAccessException {
		// Logins made exactly at the expiry date are kept, as the comparison is strictly before.
		return deleteBefore(LoginHistoryTable.Table, LoginHistoryTable.LoginDate, expiryDate);
	}
}
