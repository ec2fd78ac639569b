package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.LoginHistoryTable;

import java.util.Calendar;
import java.util.Collections;

/** Purges the LoginHistory table, the record of user logins. */
public class LoginHistoryDataBean extends DatabaseAccessor {
	public LoginHistoryDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/** Deletes the logins made before the expiry date and returns how many were deleted. */
	public int purgeLoginHistory(Calendar expiryDate) throws DataAccessException {
		SqlStatement sql = new SqlStatement("DELETE FROM " + LoginHistoryTable.Table + " WHERE "
				+ LoginHistoryTable.LoginDate + " < ?",
				Collections.singletonList(getDbDriver().toSqlValue(expiryDate)));
		begin();
		try {
			return executeSqlUpdate(sql);
		} finally {
			end();
		}
	}
}
