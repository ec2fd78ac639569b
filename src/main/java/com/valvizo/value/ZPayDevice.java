package com.valvizo.value;

/**
 * A NetZcorePay device (cloud printer) of a customer at a site, found by its name (the device ID
 * that cloud print jobs carry as their site code).
 */
public class ZPayDevice extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Plain int keys: a device never given a customer or site reads 0 for each.
	 */
	private int customerKey;
	private int siteKey;
	/**
	 * A plain int that reads 0 when unset, like the keys above.
	 */
	private int mobileServiceQueueNo;
	private String notes;
	/**
	 * Both flags read false when never set.
	 */
	private boolean pdfOutputOnly;
	private boolean printVendor;

	public int getCustomerKey() {
		return customerKey;
	}

	public void setCustomerKey(int customerKey) {
		this.customerKey = customerKey;
	}

	public int getSiteKey() {
		return siteKey;
	}

	public void setSiteKey(int siteKey) {
		this.siteKey = siteKey;
	}

	public int getMobileServiceQueueNo() {
		return mobileServiceQueueNo;
	}

	public void setMobileServiceQueueNo(int mobileServiceQueueNo) {
		this.mobileServiceQueueNo = mobileServiceQueueNo;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isPdfOutputOnly() {
		return pdfOutputOnly;
	}

	public void setPdfOutputOnly(boolean pdfOutputOnly) {
		this.pdfOutputOnly = pdfOutputOnly;
	}

	public boolean isPrintVendor() {
		return printVendor;
	}

	public void setPrintVendor(boolean printVendor) {
		this.printVendor = printVendor;
	}
}
