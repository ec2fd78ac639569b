package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.UserSessionTable;

import java.sql.Timestamp;
import java.util.Collections;

/**
 * Works on the UserSession table, the live user sessions: an open session has no end date; an
 * ended one is moved to UserSessionHistory by the nightly process.
 */
public class UserSessionDataBean extends DatabaseAccessor {
	/**
	 * The same list is used on both sides of the copy, so the INSERT columns and the SELECT
	 * columns stay in the same order.
	 */
	private static final String COLUMNS = String.join(", ", UserSessionTable.SessionKey,
			UserSessionTable.AccountKey, UserSessionTable.StartDate, UserSessionTable.EndDate);

	public UserSessionDataBean() {
	}

	public UserSessionDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/** Ends, as of now, every session still open (no session outlives a restart) and returns how many. */
	public int closeOrphanedUserSessions() throws DataAccessException {
		// The end time comes from this JVM's clock, not from the database's.
		SqlStatement sql = new SqlStatement("UPDATE " + UserSessionTable.Table + " SET " + UserSessionTable.EndDate
				+ " = ? WHERE " + UserSessionTable.EndDate + " IS NULL",
				Collections.singletonList(new Timestamp(System.currentTimeMillis())));
		return update(sql);
	}

	/** Copies the ended sessions into UserSessionHistory and deletes them here; returns how many moved. */
	public int purgeUserSessionsToHistory() throws DataAccessException {
		// One cut-off for both statements, so a session ending in between is neither lost nor copied twice.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Open sessions have a NULL end date, which never compares true, so they stay in this
		// table.
		String ended = " WHERE " + UserSessionTable.EndDate + " <= ?";
		SqlStatement copy = new SqlStatement("INSERT INTO " + UserSessionTable.HistoryTable + " (" + COLUMNS
				+ ") SELECT " + COLUMNS + " FROM " + UserSessionTable.Table + ended, Collections.singletonList(now));
		SqlStatement delete = new SqlStatement("DELETE FROM " + UserSessionTable.Table + ended, Collections.singletonList(now));
		// The copy must run before the delete, or the ended rows would be gone before they were
		// copied.
		return update(copy, delete);
	}
}
