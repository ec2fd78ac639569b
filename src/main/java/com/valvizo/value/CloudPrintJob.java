/*
 * Holds one cloud print submission as plain state with no logic or checks: the sender's print
 * options (page range, copies, color, duplex), the stored and original file names and the size,
 * the sending host and application, and the processing status with its last update time. Each
 * setter stores its argument as given, so nulls, zeros and negative numbers pass through
 * unchanged. Nothing here ties fields together; for instance, setting the status leaves lastUpdate
 * as it was.
 */
package com.valvizo.value;

import com.valvizo.types.CloudPrintJobStatus;

import java.sql.Timestamp;

/**
 * A file sent for cloud printing: the print options the sender chose, its processing status and
 * the print job it became.
 */
public class CloudPrintJob extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Key of the print job this file became; it is 0 until set, as int fields start at zero.
	 */
	private int printjobKey;
	private int submitID;
	/**
	 * Null until set; CloudPrintJobStatus.findByKey returns null for a key no constant has, so a
	 * status looked up by key may also be null.
	 */
	private CloudPrintJobStatus status;
	/**
	 * Changes only through its setter; setStatus does not touch it.
	 */
	private Timestamp lastUpdate;
	private String fileName;
	private String origFileName;
	/**
	 * Size in whole kilobytes as an int; no rounding or unit conversion happens here.
	 */
	private int fileSizeKB;
	private String printName;
	private String passCode;
	private String siteCode;
	/**
	 * Kept as the text given; nothing here parses it or checks it against the file's pages.
	 */
	private String pageRange;
	/**
	 * Not range-checked: 0 or a negative count is stored as given.
	 */
	private int copies;
	private boolean color;
	private boolean duplex;
	/**
	 * A plain counter that changes only through setRetry; nothing here increments or caps it.
	 */
	private int retry;
	private String hostIP;
	private String hostName;
	private String application;
	private String build;

	public int getPrintjobKey() {
		return printjobKey;
	}

	public void setPrintjobKey(int printjobKey) {
		this.printjobKey = printjobKey;
	}

	public int getSubmitID() {
		return submitID;
	}

	public void setSubmitID(int submitID) {
		this.submitID = submitID;
	}

	public CloudPrintJobStatus getStatus() {
		return status;
	}

	public void setStatus(CloudPrintJobStatus status) {
		this.status = status;
	}

	public Timestamp getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOrigFileName() {
		return origFileName;
	}

	public void setOrigFileName(String origFileName) {
		this.origFileName = origFileName;
	}

	public int getFileSizeKB() {
		return fileSizeKB;
	}

	public void setFileSizeKB(int fileSizeKB) {
		this.fileSizeKB = fileSizeKB;
	}

	public String getPrintName() {
		return printName;
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}

	public String getPassCode() {
		return passCode;
	}

	public void setPassCode(String passCode) {
		this.passCode = passCode;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	public String getPageRange() {
		return pageRange;
	}

	public void setPageRange(String pageRange) {
		this.pageRange = pageRange;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public boolean isColor() {
		return color;
	}

	public void setColor(boolean color) {
		this.color = color;
	}

	public boolean isDuplex() {
		return duplex;
	}

	public void setDuplex(boolean duplex) {
		this.duplex = duplex;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public String getHostIP() {
		return hostIP;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}
}
