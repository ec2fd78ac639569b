package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.ListStringData;
import com.valvizo.extended.PrintJobExtended;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.QueryParameter;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.DequeuedJobTable;
import com.valvizo.table.PrintJobTable;
import com.valvizo.types.DequeueActionType;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PrintJob;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads and writes the DequeuedJob table: the print jobs archived after they left their queues,
 * rows of the same columns as the PrintJob table (see {@link PrintJobDataBean}).
 */
public class DequeuedJobDataBean extends DataBean {
	/**
	 * Built on this bean, so it shares the unit of work; the same columns let its row mapping and
	 * update definition serve this table.
	 */
	private final PrintJobDataBean printJobRows = new PrintJobDataBean(this);

	public DequeuedJobDataBean() {
	}

	public DequeuedJobDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	DequeuedJobDataBean(DatabaseAccessor other) {
		super(other);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		printJobRows.makeDTO(dto, rs);
	}

	/** Writes the archived job's row (its key stays). */
	public PrintJob persist(PrintJob job) throws DataAccessException {
		persistDTO(job, printJobRows.makeUpdateDef(DequeuedJobTable.Table, job), PrintJobTable.PK_PrintJob);
		return job;
	}

	/** Every archived job, by key. */
	public List<PrintJob> getDequeuedJobs() throws DataAccessException {
		QueryDef queryDef = new QueryDef(DequeuedJobTable.Table, getDbDriver());
		queryDef.addSortField(PrintJobTable.PrintJobKey);
		return getList(PrintJob.class, queryDef.getSelectSQL());
	}

	/** The archived job of the key, or null when there is none. */
	public PrintJob getDequeuedPrintJob(int printJobKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(DequeuedJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintJobKey, printJobKey);
		return getDTO(PrintJob.class, queryDef.getSelectSQL());
	}

	/**
	 * Whether a job of the spooler job number on the queue, with the document title and user name,
	 * was archived with the dequeue action (with any action when that is null).
	 */
	public Boolean isDequeuedPrintJob(int printServerKey, int queueNo, long jobNo, DequeueActionType dequeueAction,
			String documentTitle, String userName) throws DataAccessException {
		QueryDef queryDef = new QueryDef(DequeuedJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PrintJobTable.QueueNo, queueNo);
		queryDef.addParameter(PrintJobTable.JobNo, jobNo);
		if (dequeueAction != null) {
			queryDef.addParameter(PrintJobTable.DequeAction, dequeueAction.getKey());
		}
		queryDef.addParameter(PrintJobTable.DocumentTitle, documentTitle);
		queryDef.addParameter(PrintJobTable.UserName, userName);
		// Any matching row gives true; the result is never null.
		return getDTO(PrintJob.class, queryDef.getSelectSQL()) != null;
	}

	/**
	 * The archived jobs of the print server among the keys, with the dequeue action (any when it is
	 * null), by key.
	 */
	public List<PrintJobExtended> getDequeuedPrintJobsExtended(int printServerKey, ListStringData printJobKeys,
			DequeueActionType dequeueAction) throws DataAccessException {
		// An empty key list returns at once, because an IN list needs at least one value.
		if (!printJobKeys.hasAnyData()) {
			return new ArrayList<>();
		}
		// The values must follow the placeholders in order: server key, then each job key, then
		// the action when given.
		List<Object> values = new ArrayList<>();
		values.add(printServerKey);
		values.addAll(printJobKeys.getIntegerList());
		String actionCondition = "";
		if (dequeueAction != null) {
			actionCondition = " AND " + PrintJobTable.DequeAction + " = ?";
			values.add(dequeueAction.getKey());
		}
		return getList(PrintJobExtended.class, new SqlStatement("SELECT * FROM " + DequeuedJobTable.Table
				+ " WHERE " + PrintJobTable.PrintServerKey + " = ? AND " + PrintJobTable.PrintJobKey + " IN ("
				+ SqlStatement.placeholders(printJobKeys.getEntryCount()) + ")" + actionCondition
				+ " ORDER BY " + PrintJobTable.PrintJobKey, values));
	}

	/** The jobs of the queue dequeued after the time (all when it is null), the latest first. */
	public List<PrintJobExtended> getDequeuedPrintJobsExtended(int printServerKey, int queueNo,
			Calendar dequeuedSince) throws DataAccessException {
		QueryDef queryDef = new QueryDef(DequeuedJobTable.Table, getDbDriver());
		queryDef.addParameter(PrintJobTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PrintJobTable.QueueNo, queueNo);
		if (dequeuedSince != null) {
			// Strictly after, so a job dequeued exactly at that time is left out.
			queryDef.addParameter(new QueryParameter<Calendar>(PrintJobTable.DequeDate, ">", dequeuedSince));
		}
		// The latest dequeue date comes first.
		queryDef.addSortField(PrintJobTable.DequeDate + " DESC");
		return getList(PrintJobExtended.class, queryDef.getSelectSQL());
	}
}
