package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.SqlStatement;
import com.valvizo.table.AccountTable;
import com.valvizo.table.AccountingTable;
import com.valvizo.table.DequeuedJobTable;
import com.valvizo.table.PrintJobTable;
import com.valvizo.types.DequeueActionType;

import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/** Writes and reads the Accounting table: each day's printed jobs, pages and amount per account. */
public class AccountingDataBean extends DatabaseAccessor {

	/**
	 * Totals the archived jobs printed on the day (from its midnight on) per owner account (0 for
	 * none) into the day's rows, replacing the rows the day had; returns how many were written.
	 */
	public int accountDay(Calendar day) throws DataAccessException {
		// Cloned so that the caller's Calendar is not moved.
		Calendar next = (Calendar) day.clone();
		// Calendar adds a whole calendar day, so a 23- or 25-hour day still ends at the next day's
		// start. For example, 00:00 on the 5th runs to 00:00 on the 6th.
		next.add(Calendar.DATE, 1);
		Date date = new Date(day.getTimeInMillis());
		// Jobs with no owner are grouped, and stored, under account 0.
		String account = "COALESCE(" + PrintJobTable.DequeuedAccountKey + ", 0)";
		SqlStatement delete = new SqlStatement("DELETE FROM " + AccountingTable.Table + " WHERE "
				+ AccountingTable.AccountingDate + " = ?", Collections.singletonList(date));
		// Only Print dequeues count, and a NULL copies value counts as 1. For example, 3 pages × 2
		// copies plus 4 pages × NULL gives 10 pages. COUNT gives every group at least one row, and
		// COALESCE turns all-NULL sums into 0.
		SqlStatement insert = new SqlStatement("INSERT INTO " + AccountingTable.Table + " ("
				+ AccountingTable.AccountingDate + ", " + AccountingTable.AccountKey + ", " + AccountingTable.Jobs + ", "
				+ AccountingTable.Pages + ", " + AccountingTable.Amount + ") SELECT ?, " + account + ", COUNT(*), COALESCE(SUM("
				+ PrintJobTable.Pages + " * COALESCE(" + PrintJobTable.Copies + ", 1)), 0), COALESCE(SUM("
				+ PrintJobTable.TotalCost + "), 0) FROM " + DequeuedJobTable.Table + " WHERE " + PrintJobTable.DequeAction
				+ " = ? AND " + PrintJobTable.DequeDate + " >= ? AND " + PrintJobTable.DequeDate + " < ? GROUP BY " + account,
				Arrays.<Object>asList(date, DequeueActionType.Print.getKey(), getDbDriver().toSqlValue(day),
						getDbDriver().toSqlValue(next)));
		// The delete runs before the insert, so accounting the same day again replaces its rows
		// instead of doubling them.
		return update(delete, insert);
	}

	/** The day's rows, by account key, as a table of the columns AccountingDate, AccountID, Jobs, Pages and Amount. */
	public TableModel getAccounting(Calendar day) throws DataAccessException {
		// The LEFT JOIN keeps rows of account 0 and of accounts without an Account row, with a
		// null AccountID.
		SqlStatement sql = new SqlStatement("SELECT g." + AccountingTable.AccountingDate + ", a." + AccountTable.AccountID
				+ ", g." + AccountingTable.Jobs + ", g." + AccountingTable.Pages + ", g." + AccountingTable.Amount + " FROM "
				+ AccountingTable.Table + " g LEFT JOIN " + AccountTable.Table + " a ON a." + AccountTable.AccountKey + " = g."
				+ AccountingTable.AccountKey + " WHERE g." + AccountingTable.AccountingDate + " = ? ORDER BY g."
				+ AccountingTable.AccountKey, Collections.singletonList(new Date(day.getTimeInMillis())));
		return query(sql, rs -> {
			ResultSetMetaData meta = rs.getMetaData();
			Object[] names = new Object[meta.getColumnCount()];
			for (int col = 0; col < names.length; col++) {
				// JDBC columns start at 1, and the labels become the table's column names.
				names[col] = meta.getColumnLabel(col + 1);
			}
			DefaultTableModel table = new DefaultTableModel(names, 0);
			while (rs.next()) {
				Object[] row = new Object[names.length];
				for (int col = 0; col < row.length; col++) {
					row[col] = rs.getObject(col + 1);
				}
				table.addRow(row);
			}
			return table;
		});
	}
}
