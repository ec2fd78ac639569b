package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.snmp.SnmpData;
import com.valvizo.table.PrintQueueTable;
import com.valvizo.types.PrintQueueState;
import com.valvizo.types.QueueType;
import com.valvizo.util.StrUtil;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PrintJob;
import com.valvizo.value.PrintQueue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the PrintQueue table: the queues of the print servers and their settings. */
public class PrintQueueDataBean extends DataBean {
	public PrintQueueDataBean() {
	}

	public PrintQueueDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/**
	 * Called for each row read. A row fills the DTO only when it is a PrintQueue; any other DTO is
	 * left as it came.
	 */
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof PrintQueue) {
			PrintQueue queue = (PrintQueue) dto;
			queue.setKey(getInt(rs, PrintQueueTable.PrintQueueKey));
			queue.setPrintServerKey(getInt(rs, PrintQueueTable.PrintServerKey));
			queue.setQueueNo(getInt(rs, PrintQueueTable.QueueNo));
			queue.setQueueName(getString(rs, PrintQueueTable.QueueName));
			queue.setQueueType(QueueType.findByKey(getInt(rs, PrintQueueTable.QueueType)));
			queue.setPrintQueueState(PrintQueueState.findByKey(getInt(rs, PrintQueueTable.QueueState)));
			// getObject with Integer.class keeps a SQL NULL as null, so a queue with no price
			// sheet stays apart from a sheet numbered 0. AutoDeleteQRuleKey below works the same
			// way.
			queue.setPriceSheetID(rs.getObject(PrintQueueTable.PriceSheetID, Integer.class));
			queue.setAutoDeleteQRuleKey(rs.getObject(PrintQueueTable.AutoDeleteQRuleKey, Integer.class));
			queue.setShowAutoDiscarded(getBoolean(rs, PrintQueueTable.ShowAutoDiscarded));
			queue.setFreeSkipStation(getBoolean(rs, PrintQueueTable.FreeSkipStation));
			queue.setKmAutoRelease(getBoolean(rs, PrintQueueTable.KmAutoRelease));
			queue.setJobExpiry(getInt(rs, PrintQueueTable.JobExpiry));
			queue.setPartialPaidExpiry(getInt(rs, PrintQueueTable.PartialPaidExpiry));
			queue.setUnclaimedExpiry(getInt(rs, PrintQueueTable.UnclaimedExpiry));
			queue.setJobHistoryLifeSpan(getInt(rs, PrintQueueTable.JobHistoryLifeSpan));
			queue.setPagePerMinute(getInt(rs, PrintQueueTable.PagePerMinute));
			queue.setSecurePrintVendor(getInt(rs, PrintQueueTable.SecurePrintVendor));
			// Trimming first keeps outer spaces off the first and last names, and the pattern
			// drops spaces around each comma: " a , b,c " gives [a, b, c]. An empty value gives an
			// empty list. The ArrayList wrapper lets the list grow, which Arrays.asList does not.
			String attached = getString(rs, PrintQueueTable.AttachedPrinters);
			queue.setAttachedPrinters(StrUtil.isEmpty(attached) ? new ArrayList<String>()
					: new ArrayList<String>(Arrays.asList(attached.trim().split("\\s*,\\s*"))));
		}
	}

	/** The queues of the print server, by queue number. */
	public List<PrintQueue> getPrintQueues(int printServerKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintQueueTable.Table, getDbDriver());
		queryDef.addParameter(PrintQueueTable.PrintServerKey, printServerKey);
		queryDef.addSortField(PrintQueueTable.QueueNo);
		return getList(PrintQueue.class, queryDef.getSelectSQL());
	}

	/** The queue of the print server with the number, or null when there is none. */
	public PrintQueue getPrintQueue(int printServerKey, int queueNo) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintQueueTable.Table, getDbDriver());
		queryDef.addParameter(PrintQueueTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PrintQueueTable.QueueNo, queueNo);
		return getDTO(PrintQueue.class, queryDef.getSelectSQL());
	}

	/** The queue that the print job is on, or null when there is none. */
	public PrintQueue getPrintQueue(PrintJob printJob) throws DataAccessException {
		return getPrintQueue(printJob.getPrintServerKey(), printJob.getQueueNo());
	}

	/** The queue of the print server with the name, or null when there is none. */
	public PrintQueue getPrintQueue(int printServerKey, String queueName) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintQueueTable.Table, getDbDriver());
		queryDef.addParameter(PrintQueueTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PrintQueueTable.QueueName, queueName);
		return getDTO(PrintQueue.class, queryDef.getSelectSQL());
	}

	/** The queue with the number on the first print server that has one, or null when none has. */
	public PrintQueue getPrintQueueNo(int queueNo) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PrintQueueTable.Table, getDbDriver());
		queryDef.addParameter(PrintQueueTable.QueueNo, queueNo);
		// When several print servers have a queue of this number, the sort makes the lowest server
		// key the one returned.
		queryDef.addSortField(PrintQueueTable.PrintServerKey);
		return getDTO(PrintQueue.class, queryDef.getSelectSQL());
	}

	/** Stores the driver name of the print server's queue of the name; the number of queues changed. */
	public int updateDriverName(int printServerKey, String queueName, String driverName) throws DataAccessException {
		// Values are bound in placeholder order: driver name, server key, queue name.
		return update(new SqlStatement("UPDATE " + PrintQueueTable.Table + " SET " + PrintQueueTable.DriverName
				+ " = ? WHERE " + PrintQueueTable.PrintServerKey + " = ? AND " + PrintQueueTable.QueueName + " = ?",
				Arrays.<Object>asList(driverName, printServerKey, queueName)));
	}

	/** Stores the last status of the queue; whether it differed from the one stored before. */
	public boolean updateLastStatus(int printServerKey, int queueNo, String lastStatus) throws DataAccessException {
		// NOT (... <=> ?) leaves the row untouched when the status is unchanged, so the count is 0
		// and the result false. Going from NULL to a value counts as a change; NULL to NULL does
		// not. lastStatus is bound twice, once for each placeholder.
		return update(new SqlStatement("UPDATE " + PrintQueueTable.Table + " SET " + PrintQueueTable.LastStatus
				+ " = ? WHERE " + PrintQueueTable.PrintServerKey + " = ? AND " + PrintQueueTable.QueueNo
				+ " = ? AND NOT (" + PrintQueueTable.LastStatus + " <=> ?)",
				Arrays.<Object>asList(lastStatus, printServerKey, queueNo, lastStatus))) > 0;
	}

	/** The SNMP address of the printer of each queue of the print server that has one, by queue number. */
	public Map<Integer, SnmpData> getQueueSnmpData(int printServerKey) throws DataAccessException {
		// A queue with an empty SnmpHost is left out, and so is one whose host is NULL, since
		// comparing NULL with '' is never true.
		SqlStatement sql = new SqlStatement("SELECT " + PrintQueueTable.QueueNo + ", " + PrintQueueTable.SnmpHost
				+ ", " + PrintQueueTable.SnmpCommunity + " FROM " + PrintQueueTable.Table + " WHERE "
				+ PrintQueueTable.PrintServerKey + " = ? AND " + PrintQueueTable.SnmpHost + " <> '' ORDER BY "
				+ PrintQueueTable.QueueNo, Arrays.<Object>asList(printServerKey));
		return query(sql, rs -> {
			// LinkedHashMap keeps the ORDER BY, so the map iterates by queue number.
			Map<Integer, SnmpData> snmpData = new LinkedHashMap<>();
			while (rs.next()) {
				// Columns are read by position: 1 is the queue number, 2 the host and 3 the
				// community, as in the SELECT.
				snmpData.put(rs.getInt(1), new SnmpData(rs.getString(2), rs.getString(3)));
			}
			return snmpData;
		});
	}
}
