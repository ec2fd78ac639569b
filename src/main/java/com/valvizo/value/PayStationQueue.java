/*
 * Links one pay station account to one print queue by keys alone. The queue is named by the pair
 * of print server key and queue number, while the inherited row key identifies the link itself.
 */
package com.valvizo.value;

/**
 * A print queue that a pay station account serves.
 */
public class PayStationQueue extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int payStationAccountKey;
	private int printServerKey;
	private int queueNo;

	public int getPayStationAccountKey() {
		return payStationAccountKey;
	}

	public void setPayStationAccountKey(int payStationAccountKey) {
		this.payStationAccountKey = payStationAccountKey;
	}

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
}
