/*
 * Carries one spooled job as a set of fields: where it sits (server key, queue number, original
 * queue number, job number), who sent it and from where, its print options and counts, its cost
 * and payment, and how it left the queue. getTotalPages and getShortDocumentTitle compute their
 * results; the other accessors only store or return a field. The defaults make a new job one copy,
 * not claimed, with zero cost and zero paid, and with an empty rule-key list. Readers therefore
 * need not test those fields for null unless a setter has put null in.
 */
package com.valvizo.value;

import com.valvizo.extended.ListStringData;
import com.valvizo.extended.Price;
import com.valvizo.extended.ServerQueue;
import com.valvizo.types.ClaimedByUserType;
import com.valvizo.types.DequeueActionType;

import java.sql.Timestamp;

/**
 * A print job spooled on a queue of a print server: who sent it from where, its pages and print
 * options, its price, and what happened to it (its dequeue action). Pages counts the pages of one
 * copy. The queue rules the job matched are kept as their keys.
 */
public class PrintJob extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int printServerKey;
	private int queueNo;
	/**
	 * A field separate from queueNo; no setter here copies one into the other, so each must be set
	 * on its own.
	 */
	private int originalQueueNo;
	private int jobNo;
	private String userName;
	private String notifyName;
	private String valviZoUsername;
	private String passwd;
	private String documentTitle;
	private String machineName;
	private String machineIP;
	private String siteCode;
	private String pageRange;
	private String refNo;
	private Timestamp submitted;
	private Timestamp dequeDate;
	private DequeueActionType dequeAction;
	/**
	 * An Integer, unlike the int fields, so it can hold null; unboxing it while null throws
	 * NullPointerException.
	 */
	private Integer dequeByRule;
	private ClaimedByUserType claimedByUser = ClaimedByUserType.NotClaimed;
	private boolean color;
	private boolean duplex;
	/**
	 * Nothing here ties colorPages to pages or copies; getTotalPages uses only pages and copies.
	 */
	private int pages;
	private int colorPages;
	/**
	 * copies starts at 1, so a job whose copy count is never set still counts its pages once in
	 * getTotalPages; with 0 copies the total would be 0.
	 */
	private int copies = 1;
	private long byteSize;
	/**
	 * Both Price fields start at Price.Zero rather than null, so a new job reads as costing
	 * nothing and having paid nothing.
	 */
	private Price totalCost = Price.Zero;
	private Price amountPaid = Price.Zero;
	private boolean discountApplied;
	private String protocol;
	/**
	 * Starts as an empty list; getQRuleData returns the held object itself, not a copy, and
	 * setQRuleData replaces it as a whole.
	 */
	private ListStringData qRuleData = new ListStringData();
	private int mobileUserLinkKey;
	private ServerQueue redirectDestination;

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

	public int getOriginalQueueNo() {
		return originalQueueNo;
	}

	public void setOriginalQueueNo(int originalQueueNo) {
		this.originalQueueNo = originalQueueNo;
	}

	public int getJobNo() {
		return jobNo;
	}

	public void setJobNo(int jobNo) {
		this.jobNo = jobNo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNotifyName() {
		return notifyName;
	}

	public void setNotifyName(String notifyName) {
		this.notifyName = notifyName;
	}

	public String getValviZoUsername() {
		return valviZoUsername;
	}

	public void setValviZoUsername(String valviZoUsername) {
		this.valviZoUsername = valviZoUsername;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getDocumentTitle() {
		return documentTitle;
	}

	public void setDocumentTitle(String documentTitle) {
		this.documentTitle = documentTitle;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getMachineIP() {
		return machineIP;
	}

	public void setMachineIP(String machineIP) {
		this.machineIP = machineIP;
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

	public String getRefNo() {
		return refNo;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public Timestamp getSubmitted() {
		return submitted;
	}

	public void setSubmitted(Timestamp submitted) {
		this.submitted = submitted;
	}

	public Timestamp getDequeDate() {
		return dequeDate;
	}

	public void setDequeDate(Timestamp dequeDate) {
		this.dequeDate = dequeDate;
	}

	public DequeueActionType getDequeAction() {
		return dequeAction;
	}

	public void setDequeAction(DequeueActionType dequeAction) {
		this.dequeAction = dequeAction;
	}

	public Integer getDequeByRule() {
		return dequeByRule;
	}

	public void setDequeByRule(Integer dequeByRule) {
		this.dequeByRule = dequeByRule;
	}

	public ClaimedByUserType getClaimedByUser() {
		return claimedByUser;
	}

	public void setClaimedByUser(ClaimedByUserType claimedByUser) {
		this.claimedByUser = claimedByUser;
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

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getColorPages() {
		return colorPages;
	}

	public void setColorPages(int colorPages) {
		this.colorPages = colorPages;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public long getByteSize() {
		return byteSize;
	}

	public void setByteSize(long byteSize) {
		this.byteSize = byteSize;
	}

	public Price getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(Price totalCost) {
		this.totalCost = totalCost;
	}

	public Price getAmountPaid() {
		return amountPaid;
	}

	public void setAmountPaid(Price amountPaid) {
		this.amountPaid = amountPaid;
	}

	public boolean isDiscountApplied() {
		return discountApplied;
	}

	public void setDiscountApplied(boolean discountApplied) {
		this.discountApplied = discountApplied;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public ListStringData getQRuleData() {
		return qRuleData;
	}

	public void setQRuleData(ListStringData qRuleData) {
		this.qRuleData = qRuleData;
	}

	public int getMobileUserLinkKey() {
		return mobileUserLinkKey;
	}

	public void setMobileUserLinkKey(int mobileUserLinkKey) {
		this.mobileUserLinkKey = mobileUserLinkKey;
	}

	public void setRedirectDestination(ServerQueue redirectDestination) {
		this.redirectDestination = redirectDestination;
	}

	/**
	 * The pages of all copies: the pages of one copy times the copies.
	 */
	public int getTotalPages() {
		// Example: pages 3 and copies 2 give 6. The product is int arithmetic, so it wraps if it
		// exceeds Integer.MAX_VALUE.
		return pages * copies;
	}

	/**
	 * The document title without any folder path in front of it; an empty text when there is no
	 * title.
	 */
	public String getShortDocumentTitle() {
		if (documentTitle == null) {
			return "";
		}
		// Takes the later of the last '/' and the last '\\', so either path style is cut off. For
		// "C:\docs/report.pdf" the last '/' is at 7 and the last '\' is at 2, so the text starts
		// at 8 and "report.pdf" is returned. With no separator both indexes are -1, the start is 0
		// and the whole title comes back. A title ending in a separator gives "".
		return documentTitle.substring(Math.max(documentTitle.lastIndexOf('/'), documentTitle.lastIndexOf('\\')) + 1);
	}
}
