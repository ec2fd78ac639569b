package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlStatement;
import com.valvizo.table.LogMsgTable;

import java.util.Calendar;
import java.util.Collections;

/** Purges the LogMsg table, the log messages kept in the database. */
public class LogMsgDataBean extends DatabaseAccessor {

	/** Deletes the messages logged before the expiry date and returns how many were deleted. */
	public int purgeLogMsgs(Calendar expiryDate) throws DataAccessException {
		SqlStatement sql = new SqlStatement("DELETE FROM " + LogMsgTable.Table + " WHERE "
				+ LogMsgTable.LogDate + " < ?",
				Collections.singletonList(getDbDriver().toSqlValue(expiryDate)));
		begin();
		try {
			return executeSqlUpdate(sql);
		} finally {
			end();
		}
	}
}
