package com.branevia.cloudprinting;

/**
 * Mutable holder of print request settings. Strings start null, so callers must check them before
 * use. Setters do no validation.
 */
public class NetPrintRequest {

	private String secureID = null;
  private String secureKey = null;
  private String siteCode = null;
	private String printName = null;
	private String fileName = null;	
	private String passCode = null;
	private String printerName = null;
	/**
	 * Defaults to one copy. setCopies stores any int unchanged, including zero or negative values.
	 */
	private int copies = 1;
	private boolean duplex = false;
	/**
	 * Stored separately from fileName. Setting one never updates the other.
	 */
	private String fullFileName = null;
	/**
	 * Color starts true here, while NetPrintResponse starts its color flag false. Neither class
	 * copies the value from the other.
	 */
	private boolean color = true;
	/**
	 * Kept as a raw string and null until set. Nothing in this class parses or checks its format.
	 */
	private String pages = null;
	private boolean prePrint = false;
	
	/**
	 * @return the secureID
	 */
	public String getSecureID() {
		return secureID;
	}

	/**
	 * @param secureID the secureID to set
	 */
	public void setSecureID(String secureID) {
		this.secureID = secureID;
	}

	/**
	 * @return the secureKey
	 */
	public String getSecureKey() {
		return secureKey;
	}

	/**
	 * @param secureKey the secureKey to set
	 */
	public void setSecureKey(String secureKey) {
		this.secureKey = secureKey;
	}

	/**
	 * @return the siteCode
	 */
	public String getSiteCode() {
		return siteCode;
	}

	/**
	 * @param siteCode the siteCode to set
	 */
	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	/**
	 * @return the printName
	 */
	public String getPrintName() {
		return printName;
	}

	/**
	 * @param printName the printName to set
	 */
	public void setPrintName(String printName) {
		this.printName = printName;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the passCode
	 */
	public String getPassCode() {
		return passCode;
	}

	/**
	 * @param passCode the passCode to set
	 */
	public void setPassCode(String passCode) {
		this.passCode = passCode;
	}

	/**
	 * @return the printerName
	 */
	public String getPrinterName() {
		return printerName;
	}

	/**
	 * @param printerName the printerName to set
	 */
	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public void setCopies(int numCopies) {
		copies = numCopies;
	}
	
	public int getCopies() {
		return copies;
	}

	public void setDuplex(boolean duplex) {
		this.duplex = duplex;
	}
	
	public boolean isDuplex() {
		return duplex;
	}
	
	public String getFullFileName() {
		return fullFileName;
	}

	public void setFullFileName(String fullFileName) {
		this.fullFileName = fullFileName;
	}

	public boolean isColor() {
		return color;
	}

	public void setColor(boolean color) {
		this.color = color;
	}

	public String getPages() {
		return pages;
	}

	public void setPages(String pages) {
		this.pages = pages;
	}

	public boolean isPrePrint() {
		return prePrint;
	}

	public void setPrePrint(boolean prePrint) {
		this.prePrint = prePrint;
	}

}
