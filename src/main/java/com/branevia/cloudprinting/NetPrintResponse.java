package com.branevia.cloudprinting;

import com.valvizo.value.CloudPrintJob;
import com.valvizo.value.PrintJob;

/**
 * Mutable result holder. Every int field reads -1 and every object field reads null until its
 * setter runs.
 */
public class NetPrintResponse {

	private PrintJob printJob = null;
	private int status = -1;
	private String message = null;
	private int submitID = -1;
	private boolean printedWithOption = false;
	/**
	 * Independent of printedWithOption. Setting either field leaves the other unchanged, so a
	 * caller can see true here alongside -1.
	 */
	private int printedWithOptionResult = -1;
	/**
	 * Starts false, unlike the request's color flag, which starts true. It is set only through
	 * setColor.
	 */
	private boolean color = false;
	private int cloudPID = -1;
	/**
	 * Held separately from printJob. Either, both or neither may be set.
	 */
	private CloudPrintJob cloudPrintJob = null;
	
	/**
	 * @return the printJob
	 */
	public PrintJob getPrintJob() {
		return printJob;
	}

	/**
	 * @param printJob the printJob to set
	 */
	public void setPrintJob(PrintJob printJob) {
		this.printJob = printJob;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the submitID
	 */
	public int getSubmitID() {
		return submitID;
	}

	/**
	 * @param submitID the submitID to set
	 */
	public void setSubmitID(int submitID) {
		this.submitID = submitID;
	}

	/**
	 * @return the printedWithOption
	 */
	public boolean isPrintedWithOption() {
		return printedWithOption;
	}

	/**
	 * @param printedWithOption the printedWithOption to set
	 */
	public void setPrintedWithOption(boolean printedWithOption) {
		this.printedWithOption = printedWithOption;
	}

	/**
	 * @return the printedWithOptionResult
	 */
	public int getPrintedWithOptionResult() {
		return printedWithOptionResult;
	}

	/**
	 * @param printedWithOptionResult the printedWithOptionResult to set
	 */
	public void setPrintedWithOptionResult(int printedWithOptionResult) {
		this.printedWithOptionResult = printedWithOptionResult;
	}

	/**
	 * @return the color
	 */
	public boolean isColor() {
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(boolean color) {
		this.color = color;
	}
	
	public int getCloudPID() {
		return cloudPID;
	}

	public void setCloudPID(int cloudPID) {
		this.cloudPID = cloudPID;
	}

	public CloudPrintJob getCloudPrintJob() {
		return cloudPrintJob;
	}

	public void setCloudPrintJob(CloudPrintJob cloudPrintJob) {
		this.cloudPrintJob = cloudPrintJob;
	}

}
