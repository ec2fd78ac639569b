package com.valvizo.value;

/**
 * The answer of the LibData server for one workstation: the user logged in there and the
 * computer name it reports.
 */
public class LibDataResponse {
	/**
	 * Both values stay null until set; nothing in this class checks them.
	 */
	private String currentUserID;
	private String computerName;

	public String getCurrentUserID() {
		return currentUserID;
	}

	public void setCurrentUserID(String currentUserID) {
		this.currentUserID = currentUserID;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}
}
