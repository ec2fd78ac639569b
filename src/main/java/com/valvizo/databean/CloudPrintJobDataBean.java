package com.valvizo.databean;

import com.valvizo.exception.DataAccessException;
import com.valvizo.sql.QueryDef;
import com.valvizo.sql.SqlStatement;
import com.valvizo.sql.UpdateDef;
import com.valvizo.table.CloudPrintJobTable;
import com.valvizo.types.CloudPrintJobStatus;
import com.valvizo.value.CloudPrintJob;
import com.valvizo.value.DataTransferObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/** Reads and writes the CloudPrintJob table: the files sent for cloud printing. */
public class CloudPrintJobDataBean extends DataBean {
	public CloudPrintJobDataBean() {
	}

	@Override
	protected void makeDTO(DataTransferObject dto, ResultSet rs) throws SQLException {
		if (dto instanceof CloudPrintJob) {
			CloudPrintJob job = (CloudPrintJob) dto;
			job.setKey(getInt(rs, CloudPrintJobTable.CloudPrintJobKey));
			job.setPrintjobKey(getInt(rs, CloudPrintJobTable.PrintjobKey));
			job.setSubmitID(getInt(rs, CloudPrintJobTable.SubmitID));
			job.setStatus(CloudPrintJobStatus.findByKey(getInt(rs, CloudPrintJobTable.Status)));
			job.setLastUpdate(getDate(rs, CloudPrintJobTable.LastUpdate));
			job.setFileName(getString(rs, CloudPrintJobTable.FileName));
			job.setOrigFileName(getString(rs, CloudPrintJobTable.OrigFileName));
			job.setFileSizeKB(getInt(rs, CloudPrintJobTable.FileSizeKB));
			job.setPrintName(getString(rs, CloudPrintJobTable.PrintName));
			job.setPassCode(getString(rs, CloudPrintJobTable.PassCode));
			job.setSiteCode(getString(rs, CloudPrintJobTable.SiteCode));
			job.setPageRange(getString(rs, CloudPrintJobTable.PageRange));
			job.setCopies(getInt(rs, CloudPrintJobTable.Copies));
			job.setColor(getBoolean(rs, CloudPrintJobTable.Color));
			job.setDuplex(getBoolean(rs, CloudPrintJobTable.Duplex));
			job.setRetry(getInt(rs, CloudPrintJobTable.Retry));
			job.setHostIP(getString(rs, CloudPrintJobTable.HostIP));
			job.setHostName(getString(rs, CloudPrintJobTable.HostName));
			job.setApplication(getString(rs, CloudPrintJobTable.Application));
			job.setBuild(getString(rs, CloudPrintJobTable.Build));
		}
	}

	/**
	 * Inserts the job (with its key when that is not 0, else under a new key that goes into the
	 * job), or updates its row when that is stored; deletes the row of a deleted job.
	 */
	public CloudPrintJob persist(CloudPrintJob job) throws DataAccessException {
		UpdateDef updateDef = new UpdateDef(CloudPrintJobTable.Table, getDbDriver());
		updateDef.addField(CloudPrintJobTable.PrintjobKey, job.getPrintjobKey());
		updateDef.addField(CloudPrintJobTable.SubmitID, job.getSubmitID());
		// A job without a status is written as NULL.
		updateDef.addField(CloudPrintJobTable.Status, job.getStatus() == null ? null : job.getStatus().getKey());
		updateDef.addField(CloudPrintJobTable.LastUpdate, job.getLastUpdate());
		updateDef.addField(CloudPrintJobTable.FileName, job.getFileName());
		updateDef.addField(CloudPrintJobTable.OrigFileName, job.getOrigFileName());
		updateDef.addField(CloudPrintJobTable.FileSizeKB, job.getFileSizeKB());
		updateDef.addField(CloudPrintJobTable.PrintName, job.getPrintName());
		updateDef.addField(CloudPrintJobTable.PassCode, job.getPassCode());
		updateDef.addField(CloudPrintJobTable.SiteCode, job.getSiteCode());
		updateDef.addField(CloudPrintJobTable.PageRange, job.getPageRange());
		updateDef.addField(CloudPrintJobTable.Copies, job.getCopies());
		updateDef.addField(CloudPrintJobTable.Color, job.isColor());
		updateDef.addField(CloudPrintJobTable.Duplex, job.isDuplex());
		updateDef.addField(CloudPrintJobTable.Retry, job.getRetry());
		updateDef.addField(CloudPrintJobTable.HostIP, job.getHostIP());
		updateDef.addField(CloudPrintJobTable.HostName, job.getHostName());
		updateDef.addField(CloudPrintJobTable.Application, job.getApplication());
		updateDef.addField(CloudPrintJobTable.Build, job.getBuild());
		// A non-zero key that is not stored yet is inserted under that key; see
		// getNextCloudPrintJobID.
		persistDTO(job, updateDef, CloudPrintJobTable.PK_CloudPrintJob);
		return job;
	}

	/** The cloud print job of the key, or null when there is none. */
	public CloudPrintJob getCloudPrintJob(int cloudPrintJobKey) throws DataAccessException {
		QueryDef queryDef = new QueryDef(CloudPrintJobTable.Table, getDbDriver());
		queryDef.addParameter(CloudPrintJobTable.CloudPrintJobKey, cloudPrintJobKey);
		return getDTO(CloudPrintJob.class, queryDef.getSelectSQL());
	}

	/** The first cloud print job of the submit ID, or null when none has it. */
	public CloudPrintJob getCloudPrintJobWithSubmitID(int submitID) throws DataAccessException {
		QueryDef queryDef = new QueryDef(CloudPrintJobTable.Table, getDbDriver());
		queryDef.addParameter(CloudPrintJobTable.SubmitID, submitID);
		// Sorted by key so that, among duplicate submit IDs, the lowest key is the one returned.
		queryDef.addSortField(CloudPrintJobTable.CloudPrintJobKey);
		return getDTO(CloudPrintJob.class, queryDef.getSelectSQL());
	}

	/**
	 * The jobs for the device (their site code) that are ready and not yet handed out (retry 0), the
	 * oldest first.
	 */
	public List<CloudPrintJob> getAllReadyJobs(String deviceID) throws DataAccessException {
		QueryDef queryDef = new QueryDef(CloudPrintJobTable.Table, getDbDriver());
		queryDef.addParameter(CloudPrintJobTable.SiteCode, deviceID);
		queryDef.addParameter(CloudPrintJobTable.Status, CloudPrintJobStatus.READY.getKey());
		// Ready jobs whose retry count has been raised are left out.
		queryDef.addParameter(CloudPrintJobTable.Retry, 0);
		queryDef.addSortField(CloudPrintJobTable.CloudPrintJobKey);
		return getList(CloudPrintJob.class, queryDef.getSelectSQL());
	}

	/** One more than the highest cloud print job key; 1 on an empty table. */
	public int getNextCloudPrintJobID() throws DataAccessException {
		SqlStatement sql = new SqlStatement("SELECT MAX(" + CloudPrintJobTable.CloudPrintJobKey + ") FROM "
				+ CloudPrintJobTable.Table, Collections.emptyList());
		// MAX over an empty table still gives one row, holding NULL. getInt reads NULL as 0, so
		// the result is 1. A highest key of 41 gives 42.
		return query(sql, rs -> rs.next() ? rs.getInt(1) + 1 : 1);
	}
}
