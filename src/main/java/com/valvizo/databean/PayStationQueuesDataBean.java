/*
 * Maps PayStationQueues rows to PayStationQueue objects and finds them either by pay station
 * account or by print server and queue number. Both lookups build a QueryDef on the table, match
 * the given columns by equality and sort on the row key. They then pass the select to the base
 * getList, which fills each result through makeDTO.
 */
package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.table.PayStationQueuesTable;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.PayStationQueue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Reads the PayStationQueues table: the print queues that each pay station serves. */
public class PayStationQueuesDataBean extends DataBean {
	public PayStationQueuesDataBean() {
	}

	/**
	 * Uses the given unit of work, so the lookups join its transaction instead of each running in
	 * its own.
	 */
	public PayStationQueuesDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		// Other DTO types are left unfilled, and a NULL column is read as 0 because getInt returns
		// 0 for it.
		if (dto instanceof PayStationQueue) {
			PayStationQueue payStationQueue = (PayStationQueue) dto;
			payStationQueue.setKey(getInt(rs, PayStationQueuesTable.PayStationQueueKey));
			payStationQueue.setPayStationAccountKey(getInt(rs, PayStationQueuesTable.PayStationAccountKey));
			payStationQueue.setPrintServerKey(getInt(rs, PayStationQueuesTable.PrintServerKey));
			payStationQueue.setQueueNo(getInt(rs, PayStationQueuesTable.QueueNo));
		}
	}

	/** The queues of the pay station account. */
	public List<PayStationQueue> getPayStationQueues(int payStationAccountKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PayStationQueuesTable.Table, getDbDriver());
		queryDef.addParameter(PayStationQueuesTable.PayStationAccountKey, payStationAccountKey);
		// Sorting on the row key keeps the order the same from call to call.
		queryDef.addSortField(PayStationQueuesTable.PayStationQueueKey);
		return getList(PayStationQueue.class, queryDef.getSelectSQL());
	}

	/** The pay stations that serve the queue, one entry each. */
	public List<PayStationQueue> getPayStationQueues(int printServerKey, int queueNo) throws DataAccessException {
		QueryDef queryDef = new QueryDef(PayStationQueuesTable.Table, getDbDriver());
		queryDef.addParameter(PayStationQueuesTable.PrintServerKey, printServerKey);
		queryDef.addParameter(PayStationQueuesTable.QueueNo, queueNo);
		queryDef.addSortField(PayStationQueuesTable.PayStationQueueKey);
		return getList(PayStationQueue.class, queryDef.getSelectSQL());
	}
}
