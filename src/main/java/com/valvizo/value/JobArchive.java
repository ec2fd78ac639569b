package com.valvizo.value;

import com.valvizo.types.JobArchiveType;

import java.sql.Timestamp;

/**
 * An entry of the job archive: a print job's file kept on a print server's queue, and what the
 * agent is to do with it (keep it, requeue it to a target queue, purge it). Its key is the
 * ArchiveID. A new entry is of type New and created now.
 */
public class JobArchive extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int printServerKey;
	private int printQueueNum;
	/**
	 * Lowercase k, unlike CloudPrintJob's printjobKey, so the bean property names differ.
	 */
	private int printjobkey;
	private String fileName;
	/**
	 * These defaults make a new entry: type New, created when the object is made rather than when
	 * it is stored.
	 */
	private JobArchiveType archiveType = JobArchiveType.New;
	private Timestamp createdDate = new Timestamp(System.currentTimeMillis());
	/**
	 * The queue the agent requeues to; meaningful for type Requeue.
	 */
	private int targetQueueNum;
	private boolean recharge;

	/** The ArchiveID, which is the entry's key. */
	public void setArchiveID(int archiveID) {
		// There is no getArchiveID; read the ID with getKey.
		setKey(archiveID);
	}

	public int getPrintServerKey() {
		return printServerKey;
	}

	public void setPrintServerKey(int printServerKey) {
		this.printServerKey = printServerKey;
	}

	public int getPrintQueueNum() {
		return printQueueNum;
	}

	public void setPrintQueueNum(int printQueueNum) {
		this.printQueueNum = printQueueNum;
	}

	public int getPrintjobkey() {
		return printjobkey;
	}

	public void setPrintjobkey(int printjobkey) {
		this.printjobkey = printjobkey;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public JobArchiveType getArchiveType() {
		return archiveType;
	}

	public void setArchiveType(JobArchiveType archiveType) {
		this.archiveType = archiveType;
	}

	public Timestamp getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
	}

	public int getTargetQueueNum() {
		return targetQueueNum;
	}

	public void setTargetQueueNum(int targetQueueNum) {
		this.targetQueueNum = targetQueueNum;
	}

	public boolean isRecharge() {
		return recharge;
	}

	public void setRecharge(boolean recharge) {
		this.recharge = recharge;
	}
}
