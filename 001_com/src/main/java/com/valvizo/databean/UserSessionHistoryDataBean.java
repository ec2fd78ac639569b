package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.UserSessionTable;

import java.util.Calendar;
import java.util.Collections;

/** Purges the UserSessionHistory table, the user sessions that have ended. */
public class UserSessionHistoryDataBean extends DatabaseAccessor {
	public UserSessionHistoryDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/** Deletes the sessions that ended before the expiry date and returns how many were deleted. */
	public int purgeUserSessionHistory(Calendar expiryDate) throws DataAccessException {
		SqlStatement sql = new SqlStatement("DELETE FROM " + UserSessionTable.HistoryTable + " WHERE "
				+ UserSessionTable.EndDate + " < ?",
				Collections.singletonList(getDbDriver().toSqlValue(expiryDate)));
		begin();
		try {
			return executeSqlUpdate(sql);
		} finally {
			end();
		}
	}
}
