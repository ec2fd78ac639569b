/*
 * Names one print server and the directory its spool files are kept in. Both are strings held as
 * they were set; nothing here checks that the directory exists or normalizes its path.
 */
package com.valvizo.value;

/**
 * A print server (a machine whose agent spools print jobs).
 */
public class PrintServer extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private String printServerName;
	private String spoolFileDirectory;

	public String getPrintServerName() {
		return printServerName;
	}

	public void setPrintServerName(String printServerName) {
		this.printServerName = printServerName;
	}

	public String getSpoolFileDirectory() {
		return spoolFileDirectory;
	}

	public void setSpoolFileDirectory(String spoolFileDirectory) {
		this.spoolFileDirectory = spoolFileDirectory;
	}
}
