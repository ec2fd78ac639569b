package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.UserSessionTable;

import java.util.Calendar;

/** Purges the UserSessionHistory table, the user sessions that have ended. */
public class UserSessionHistoryDataBean extends DatabaseAccessor {
	/**
	 * This is the only constructor, so purging always runs inside a given SqlWorkUnit.
	 */
	public UserSessionHistoryDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/** Deletes the sessions that ended before the expiry date and returns how many were deleted. */
	public int purgeUserSessionHistory(Calendar expiryDate) throws DataAccessException {
		return deleteBefore(UserSessionTable.HistoryTable, UserSessionTable.EndDate, expiryDate);
	}
}
