package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.table.LogMsgTable;

import java.util.Calendar;

/** Purges the LogMsg table, the log messages kept in the database. */
public class LogMsgDataBean extends DatabaseAccessor {

	/** Deletes the messages logged before the expiry date and returns how many were deleted. */
	public int purgeLogMsgs(Calendar expiryDate) throws DataAccessException {
		// Rows logged exactly at the expiry date are kept, as the comparison is strictly before.
		return deleteBefore(LogMsgTable.Table, LogMsgTable.LogDate, expiryDate);
	}
}
