/*
 * Builds the SQL for a cashier journal report and passes it to the inherited createReport, which
 * returns a JasperPrint titled "Cashier Journal Report". The query reads cashier journal rows and
 * left-joins the matching account and a transaction note from the ledger and history tables.
 * Optional date bounds and an account ID narrow the rows. Literal values are formatted by the
 * inherited database driver, so getDbDriver must be usable when buildReport runs.
 */
package com.valvizo.report.builder;

import com.valvizo.exception.AppException;
import com.valvizo.report.ReportSourceData;
import com.valvizo.system.SystemProperties;
import com.valvizo.table.AccountTable;
import com.valvizo.table.CashierJournalTable;
import com.valvizo.table.TranHistoryTable;
import com.valvizo.table.TranLedgerTable;
import com.valvizo.types.ReportLayoutType;

import java.util.Calendar;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Cashier Report Builder
 */
public class CashierReportBuilder extends BaseReportBuilder
{
	/**
	 * CashierReportBuilder
	 * 
	 * @param rds ReportSourceData
	 * @param layoutType ReportLayoutType
	 */
	public CashierReportBuilder(ReportSourceData rds, ReportLayoutType layoutType)
	{
		// Hands the source data and layout to the base builder, which supplies the getDbDriver and
		// createReport used by buildReport.
		super(rds, layoutType);
	}

	/**
	 * Build function for the report
	 * 
	 * @param startDate Calendar
	 * @param endDate Calendar
	 * @param account String
	 * 
	 * @return JasperPrint
	 * 
	 * @exception AppException
	 */
	public JasperPrint buildReport(Calendar startDate, Calendar endDate, String account)
		throws AppException
	{
		// Every column reference and join condition below is prefixed with one of these aliases,
		// so each must match the alias given in the FROM or JOIN clauses.
		String CashierJournalAlias = "caj";
		String AccountAlias = "act";
		String TranLedgerAlias = "trl";
		String TranHistoryAlias = "trh";

		//  Build the SQL select
		StringBuilder selectQuery = new StringBuilder();
		selectQuery.append("SELECT ");
		selectQuery.append(CashierJournalAlias).append('.').append(CashierJournalTable.AccountKey)
			.append(", ");
		selectQuery.append(CashierJournalAlias).append('.').append(CashierJournalTable.EventDate)
			.append(", ");
		selectQuery.append(CashierJournalAlias).append('.').append(CashierJournalTable.EventType)
			.append(", ");
		// With the sanitize-filename property on, every row shows the fixed text 'AccID' instead
		// of the stored target account; the column keeps the name TargetAccountId so the report
		// layout still finds it.
		if ( SystemProperties.getInstance().isSanitizeFilename() == true) {
			selectQuery.append("'AccID' as TargetAccountId").append(", ");
		}
		else {
			selectQuery.append(CashierJournalAlias).append('.')
				.append(CashierJournalTable.TargetAccountId).append(", ");
		};
		selectQuery.append(CashierJournalAlias).append('.').append(CashierJournalTable.DepositAmount)
			.append(", ");
		selectQuery.append(CashierJournalAlias).append('.').append(CashierJournalTable.CloseoutAmount)
			.append(", ");
		selectQuery.append(CashierJournalAlias).append('.')
			.append(CashierJournalTable.CashierPaymentType).append(", ");
		selectQuery.append(CashierJournalAlias).append('.').append(CashierJournalTable.TranKeyRef)
			.append(", ");
		selectQuery.append(AccountAlias).append('.').append(AccountTable.AccountID).append(", ");
		// The note comes from the ledger first, then from history, then falls back to an empty
		// string, so a journal row with no matching transaction in either table yields '' rather
		// than null.
		selectQuery.append("COALESCE(COALESCE(").append(TranLedgerAlias).append('.').append(
			TranLedgerTable.Note).append(", ");
		selectQuery.append(TranHistoryAlias).append('.').append(TranHistoryTable.Note).append("), '') AS note");

		selectQuery.append(" FROM ").append(CashierJournalTable.Table).append(' ').append(
			CashierJournalAlias);
		
		// Left joins keep journal rows even without a matching account or transaction; ledger and
		// history rows must match on both the transaction key and the account key.
		selectQuery.append(" LEFT JOIN ").append(AccountTable.Table).append(' ').append(
			AccountAlias);
		selectQuery.append(" ON ").append(CashierJournalAlias).append('.').append(
			CashierJournalTable.AccountKey).append(" = ");
		selectQuery.append(AccountAlias).append('.').append(AccountTable.AccountKey);
		
		selectQuery.append(" LEFT JOIN ").append(TranLedgerTable.Table).append(' ').append(
		TranLedgerAlias);
		selectQuery.append(" ON ").append(CashierJournalAlias).append('.').append(
			CashierJournalTable.TranKeyRef).append(" = ");
		selectQuery.append(TranLedgerAlias).append('.').append(TranLedgerTable.TranKey);
		selectQuery.append(" AND ").append(CashierJournalAlias).append('.').append(
			CashierJournalTable.AccountKey).append(" = ");
		selectQuery.append(TranLedgerAlias).append('.').append(TranLedgerTable.AccountKey);
		
		selectQuery.append(" LEFT JOIN ").append(TranHistoryTable.Table).append(' ').append(
			TranHistoryAlias);
		selectQuery.append(" ON ").append(CashierJournalAlias).append('.').append(
			CashierJournalTable.TranKeyRef).append(" = ");
		selectQuery.append(TranHistoryAlias).append('.').append(TranHistoryTable.TranKey);
		selectQuery.append(" AND ").append(CashierJournalAlias).append('.').append(
			CashierJournalTable.AccountKey).append(" = ");
		selectQuery.append(TranHistoryAlias).append('.').append(TranHistoryTable.AccountKey);
		
		//  Build the selection criteria from the parameters
		StringBuilder whereCondition = new StringBuilder();

		// Each criterion is added only when supplied, and " AND " goes in only when something
		// precedes it. For example, only endDate gives "caj.<EventDate> <= <value>" with no
		// leading AND. Both bounds are inclusive.
		if (startDate != null) {
			whereCondition.append(CashierJournalAlias).append('.').append(
				CashierJournalTable.EventDate).append(" >= ").append(
				getDbDriver().getSqlDateTime(startDate));
		} 

		if (endDate != null) {
			if (whereCondition.length() != 0) {
				whereCondition.append(" AND ");
			}
			whereCondition.append(CashierJournalAlias).append('.').append(
				CashierJournalTable.EventDate).append(" <= ").append(
				getDbDriver().getSqlDateTime(endDate));
		} 

		// A null, empty or whitespace-only account adds no filter. The filter tests the
		// left-joined account table, so with an account given, journal rows that have no account
		// row are dropped.
		if (account != null && account.trim().length() != 0) {
			if (whereCondition.length() != 0) {
				whereCondition.append(" AND ");
			}
			whereCondition.append(AccountAlias).append('.').append(AccountTable.AccountID)
				.append(" = ").append(getDbDriver().getSqlString(account));
		} 

		//  Build the order by criteria
		String orderByCondition = "";

		//  Build the SQL query from the select and where conditions
		StringBuilder completeSQL = new StringBuilder();

		completeSQL.append(selectQuery);
		
		// With no criteria the WHERE keyword is left out and all journal rows are selected.
		if (whereCondition.length() != 0) {
			completeSQL.append(" WHERE ");
			completeSQL.append(whereCondition);
		} 

		// Sorts by account key first, then by event date within each account.
		completeSQL.append(" ORDER BY ");
		completeSQL.append(CashierJournalTable.AccountKey).append(", ");
		completeSQL.append(CashierJournalTable.EventDate);

		//  Create the report
		return createReport("Cashier Journal Report", completeSQL.toString());
	}
}
