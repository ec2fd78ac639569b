package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlStatement;
import com.valvizo.table.AccountTable;
import com.valvizo.table.ScheduledQuotaTable;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

/** Applies the ScheduledQuota table: amounts added to account balances on a schedule. */
public class ScheduledQuotaDataBean extends DatabaseAccessor {

	/**
	 * Adds each quota whose next run date is not after the time to the balance of its account, and
	 * moves that date on by the quota's interval, in one transaction; returns how many were applied.
	 */
	public int applyDueQuotas(Timestamp time) throws DataAccessException {
		String due = " FROM " + ScheduledQuotaTable.Table + " q WHERE q." + ScheduledQuotaTable.NextRunDate + " <= ?";
		// This must run before moveOn, because once the dates are moved they no longer fall on or
		// before the time. The IN clause keeps other accounts out: their SUM would be NULL, and
		// COALESCE(balance, 0) + NULL would set their balance to NULL. An account with due quotas
		// of 5 and 10 gains 15.
		SqlStatement addToBalance = new SqlStatement("UPDATE " + AccountTable.Table + " SET " + AccountTable.Balance
				+ " = COALESCE(" + AccountTable.Balance + ", 0) + (SELECT SUM(q." + ScheduledQuotaTable.Amount + ")" + due
				+ " AND q." + ScheduledQuotaTable.AccountKey + " = " + AccountTable.Table + "." + AccountTable.AccountKey
				+ ") WHERE " + AccountTable.AccountKey + " IN (SELECT q." + ScheduledQuotaTable.AccountKey + due + ")",
				Arrays.<Object>asList(time, time));
		// Each date moves by one interval only. A quota 10 days late with a 7-day interval is
		// still due afterwards and is applied again on the next run.
		SqlStatement moveOn = new SqlStatement("UPDATE " + ScheduledQuotaTable.Table + " SET "
				+ ScheduledQuotaTable.NextRunDate + " = " + ScheduledQuotaTable.NextRunDate + " + INTERVAL "
				+ ScheduledQuotaTable.IntervalDays + " DAY WHERE " + ScheduledQuotaTable.NextRunDate + " <= ?",
				Collections.singletonList(time));
		return update(addToBalance, moveOn);
	}
}
