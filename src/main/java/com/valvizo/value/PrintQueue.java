/*
 * Holds one queue's settings as plain fields that the accessors set and return; none of them
 * computes or checks a value. The queue is named by printServerKey and queueNo together. The
 * Integer fields priceSheetID and autoDeleteQRuleKey can be null where the int fields cannot.
 * attachedPrinters starts as an empty list, so it can be read before anything is set.
 */
package com.valvizo.value;

import com.valvizo.types.PrintQueueState;
import com.valvizo.types.QueueType;

import java.util.ArrayList;
import java.util.List;

/**
 * A print queue of a print server, with the settings that pricing, expiry, archiving and release
 * of its jobs follow. Expiry times are in minutes, the job history life span in hours. Attached
 * printers are queue keys of the form "printServerKey-queueNo".
 */
public class PrintQueue extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int printServerKey;
	private int queueNo;
	private String queueName;
	private QueueType queueType;
	private PrintQueueState printQueueState;
	/**
	 * priceSheetID holds a price sheet's key and autoDeleteQRuleKey the key of a queue rule. Being
	 * Integer, either can be null, and unboxing a null one throws NullPointerException.
	 */
	private Integer priceSheetID;
	private Integer autoDeleteQRuleKey;
	private boolean showAutoDiscarded;
	private boolean freeSkipStation;
	private boolean kmAutoRelease;
	/**
	 * The four time settings are raw ints with no range check here, so 0 or a negative number is
	 * stored as given. Convert to one unit before comparing an expiry with the job history life
	 * span: for example, 120 minutes of expiry equals a life span of 2 hours.
	 */
	private int jobExpiry;
	private int partialPaidExpiry;
	private int unclaimedExpiry;
	private int jobHistoryLifeSpan;
	private int pagePerMinute;
	private int securePrintVendor;
	/**
	 * Each entry is one key string, for example "3-12" for queue 12 on server 3.
	 * getAttachedPrinters returns the held list, not a copy, so adding to it changes this queue.
	 * setAttachedPrinters replaces the list, null included.
	 */
	private List<String> attachedPrinters = new ArrayList<String>();

	public int getPrintServerKey() {
		return printServerKey;
	}

	public void setPrintServerKey(int printServerKey) {
		this.printServerKey = printServerKey;
	}

	public int getQueueNo() {
		return queueNo;
	}

	public void setQueueNo(int queueNo) {
		this.queueNo = queueNo;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public QueueType getQueueType() {
		return queueType;
	}

	public void setQueueType(QueueType queueType) {
		this.queueType = queueType;
	}

	public PrintQueueState getPrintQueueState() {
		return printQueueState;
	}

	public void setPrintQueueState(PrintQueueState printQueueState) {
		this.printQueueState = printQueueState;
	}

	public Integer getPriceSheetID() {
		return priceSheetID;
	}

	public void setPriceSheetID(Integer priceSheetID) {
		this.priceSheetID = priceSheetID;
	}

	public Integer getAutoDeleteQRuleKey() {
		return autoDeleteQRuleKey;
	}

	public void setAutoDeleteQRuleKey(Integer autoDeleteQRuleKey) {
		this.autoDeleteQRuleKey = autoDeleteQRuleKey;
	}

	public boolean isShowAutoDiscarded() {
		return showAutoDiscarded;
	}

	public void setShowAutoDiscarded(boolean showAutoDiscarded) {
		this.showAutoDiscarded = showAutoDiscarded;
	}

	public boolean isFreeSkipStation() {
		return freeSkipStation;
	}

	public void setFreeSkipStation(boolean freeSkipStation) {
		this.freeSkipStation = freeSkipStation;
	}

	public boolean isKmAutoRelease() {
		return kmAutoRelease;
	}

	public void setKmAutoRelease(boolean kmAutoRelease) {
		this.kmAutoRelease = kmAutoRelease;
	}

	public int getJobExpiry() {
		return jobExpiry;
	}

	public void setJobExpiry(int jobExpiry) {
		this.jobExpiry = jobExpiry;
	}

	public int getPartialPaidExpiry() {
		return partialPaidExpiry;
	}

	public void setPartialPaidExpiry(int partialPaidExpiry) {
		this.partialPaidExpiry = partialPaidExpiry;
	}

	public int getUnclaimedExpiry() {
		return unclaimedExpiry;
	}

	public void setUnclaimedExpiry(int unclaimedExpiry) {
		this.unclaimedExpiry = unclaimedExpiry;
	}

	public int getJobHistoryLifeSpan() {
		return jobHistoryLifeSpan;
	}

	public void setJobHistoryLifeSpan(int jobHistoryLifeSpan) {
		this.jobHistoryLifeSpan = jobHistoryLifeSpan;
	}

	public int getPagePerMinute() {
		return pagePerMinute;
	}

	public void setPagePerMinute(int pagePerMinute) {
		this.pagePerMinute = pagePerMinute;
	}

	public int getSecurePrintVendor() {
		return securePrintVendor;
	}

	public void setSecurePrintVendor(int securePrintVendor) {
		this.securePrintVendor = securePrintVendor;
	}

	public List<String> getAttachedPrinters() {
		return attachedPrinters;
	}

	public void setAttachedPrinters(List<String> attachedPrinters) {
		this.attachedPrinters = attachedPrinters;
	}
}
