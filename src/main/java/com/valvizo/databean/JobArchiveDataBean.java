/*
 * Reads and writes job archive rows for print servers and queues using the shared DataBean
 * helpers. Each query method builds a QueryDef on the archive table, adds equality filters and a
 * sort, and passes the generated SQL to getList or getDTO, which hand each row to makeDTO to fill
 * a JobArchive. persist works the other way, copying the object's fields into an UpdateDef for
 * persistDTO. getNextArchiveID bypasses QueryDef and runs its own MAX query inside a begin/end
 * bracket.
 */
package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.QueryParameter;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.JobArchiveTable;
import com.valvizo.types.JobArchiveType;
import com.valvizo.value.DataTransferObject;
import com.valvizo.value.JobArchive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class JobArchiveDataBean extends DataBean {
	public JobArchiveDataBean() {
	}

	public JobArchiveDataBean(SqlWorkUnit sqlWorkUnit) {
		super(sqlWorkUnit);
	}

	/**
	 * Fills only JobArchive instances, and any other DTO type passes through untouched. The
	 * archive type is stored as an int and mapped back with JobArchiveType.findByKey. The DTO key
	 * comes from the same ArchiveID column, so getKey() and getArchiveID() hold the same value
	 * after a read.
	 */
	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs)
			throws SQLException {
		if (dto instanceof JobArchive) {
			JobArchive object = (JobArchive) dto;
			object.setArchiveID(getInt(rs, JobArchiveTable.ArchiveID));
			object.setPrintServerKey(getInt(rs, JobArchiveTable.PrintServerKey));
			object.setPrintQueueNum(getInt(rs, JobArchiveTable.PrintQueueNum));
			object.setPrintjobkey(getInt(rs, JobArchiveTable.Printjobkey));
			object.setFileName(getString(rs, JobArchiveTable.FileName));
			object.setArchiveType(JobArchiveType.findByKey(getInt(rs,
					JobArchiveTable.ArchiveType)));
			object.setCreatedDate(getDate(rs, JobArchiveTable.CreatedDate));
			object.setTargetQueueNum(getInt(rs, JobArchiveTable.TargetQueueNo));
			object.setRecharge(getBoolean(rs, JobArchiveTable.Recharge));
			object.setKey(getInt(rs, JobArchiveTable.ArchiveID));
		}
	}

	/**
	 * Copies every column except ArchiveID into the update definition, and persistDTO is given the
	 * primary key name to complete the write. getArchiveType() must be non-null because its key is
	 * read directly. The same object passed in is returned.
	 */
	public JobArchive persist(JobArchive object) throws DataAccessException {
		UpdateDef updateDef = new UpdateDef(JobArchiveTable.Table,
				getDbDriver());
		updateDef.addField(JobArchiveTable.PrintServerKey,
				object.getPrintServerKey());
		updateDef.addField(JobArchiveTable.PrintQueueNum,
				object.getPrintQueueNum());
		updateDef.addField(JobArchiveTable.Printjobkey, object.getPrintjobkey());
		updateDef.addField(JobArchiveTable.FileName, object.getFileName());
		updateDef.addField(JobArchiveTable.ArchiveType, object.getArchiveType()
				.getKey());
		updateDef.addField(JobArchiveTable.CreatedDate, object.getCreatedDate());
		updateDef.addField(JobArchiveTable.TargetQueueNo,
				object.getTargetQueueNum());
		updateDef.addField(JobArchiveTable.Recharge, object.isRecharge());

		persistDTO(object, updateDef, JobArchiveTable.PK_JobArchive);

		return object;
	}

	public List<JobArchive> getAllJobArchives() throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addSortPosition(1, 2);

		return getList(JobArchive.class, queryDef.getSelectSQL());
	}

	/**
	 * Filters on archive type alone, across all servers and queues. jobArchiveType must be
	 * non-null because its key is read.
	 */
	public List<JobArchive> getAllJobArchives(JobArchiveType jobArchiveType)
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.ArchiveType, jobArchiveType.getKey());

		queryDef.addSortPosition(1, 2);

		return getList(JobArchive.class, queryDef.getSelectSQL());
	}

	public JobArchive getJobArchive(int printJobKey)
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.Printjobkey, printJobKey);

		return getDTO(JobArchive.class,
				queryDef.getSelectSQL());
	}

	/**
	 * All three values are combined as filters, so a row is selected only when server, queue and
	 * file name all match.
	 */
	public JobArchive getJobArchive(int serverKey, int queueNo,
			String fileName) throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.PrintServerKey, serverKey);
		queryDef.addParameter(JobArchiveTable.PrintQueueNum, queueNo);
		queryDef.addParameter(JobArchiveTable.FileName, fileName);

		return getDTO(JobArchive.class,
				queryDef.getSelectSQL());
	}

	public JobArchive getJobArchive(int serverKey, int queueNo,
			int printJobKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.PrintServerKey, serverKey);
		queryDef.addParameter(JobArchiveTable.PrintQueueNum, queueNo);
		queryDef.addParameter(JobArchiveTable.Printjobkey, printJobKey);

		return getDTO(JobArchive.class, queryDef
				.getSelectSQL());
	}

	/**
	 * Like the type-only overload, but narrowed to one server and one queue. jobArchiveType must
	 * again be non-null.
	 */
	public List<JobArchive> getAllJobArchives(int serverKey, int queueNo,
			JobArchiveType jobArchiveType) throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.PrintServerKey, serverKey);
		queryDef.addParameter(JobArchiveTable.PrintQueueNum, queueNo);
		queryDef.addParameter(JobArchiveTable.ArchiveType, jobArchiveType.getKey());

		queryDef.addSortPosition(1, 2);

		return getList(JobArchive.class, queryDef.getSelectSQL());
	}

	/**
	 * The type filter is always JobArchiveType.New here, and archivedSince can only narrow the
	 * result further. A null archivedSince drops the date filter, which leaves the same filters as
	 * getCurrentJobArchives and differs only in the sort.
	 */
	public List<JobArchive> getAllJobArchives(int serverKey, int queueNo,
			Calendar archivedSince) throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.PrintServerKey, serverKey);
		queryDef.addParameter(JobArchiveTable.PrintQueueNum, queueNo);
		queryDef.addParameter(JobArchiveTable.ArchiveType, JobArchiveType.New.getKey());

		if (archivedSince != null) {
			// The comparison is strictly greater, so an archive created exactly at archivedSince
			// is excluded.
			queryDef.addParameter(new QueryParameter<Calendar>(
					JobArchiveTable.CreatedDate, ">", archivedSince));
		}

		queryDef.addSortPosition(1, 2);

		return getList(JobArchive.class, queryDef.getSelectSQL());
	}

	/**
	 * Spans every queue of the server, since no queue filter is added.
	 */
	public List<JobArchive> getAllJobArchives(int serverKey,
			JobArchiveType jobArchiveType) throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.PrintServerKey, serverKey);
		queryDef.addParameter(JobArchiveTable.ArchiveType, jobArchiveType.getKey());

		queryDef.addSortPosition(1, 2);

		return getList(JobArchive.class, queryDef.getSelectSQL());
	}

	// Computes the next ArchiveID as MAX(ArchiveID) + 1
	public int getNextArchiveID() {
		// Starts at 1, so a failed query or an empty table yields 1. MAX over no rows returns one
		// row holding SQL NULL, getInt reads that as 0, and the increment makes it 1. With a
		// stored maximum of 41 the result is 42. Any exception, from begin, the query or end, is
		// caught and leaves nID at 1.
		int nID = 1;
		try {
			String sql = "SELECT MAX(" + JobArchiveTable.ArchiveID
					+ ')' + " FROM " + JobArchiveTable.Table;
			try {
				// begin is paired with end in the finally below, so the bracket closes whether or
				// not the query throws.
				begin();
				ResultSet rs = executeSqlQuery(sql);
				try {
					if (rs.next()) {
						nID = rs.getInt(1);
						nID++;
					}
				} finally {
					// This inner finally runs before the outer one, so the result set is closed
					// before end is called.
					closeResultSet(rs);
				}
			} catch (SQLException e) {
			} finally {
				end();
			}
		} catch (Exception de) {
		}
		return nID;
	}

	/**
	 * Uses the same filters as the Calendar overload with a null date. It passes 1 as the second
	 * addSortPosition argument, where the other list queries pass 2.
	 */
	public List<JobArchive> getCurrentJobArchives(int serverKey, int queueNo)
			throws DataAccessException {
		QueryDef queryDef = new QueryDef(JobArchiveTable.Table, getDbDriver());

		queryDef.addParameter(JobArchiveTable.PrintServerKey, serverKey);
		queryDef.addParameter(JobArchiveTable.PrintQueueNum, queueNo);
		queryDef.addParameter(JobArchiveTable.ArchiveType, JobArchiveType.New.getKey());

		queryDef.addSortPosition(1, 1);

		return getList(JobArchive.class, queryDef.getSelectSQL());
	}
}
