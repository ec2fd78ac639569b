package com.valvizo.value;

import java.sql.Timestamp;

/**
 * The system-wide policy settings.
 */
public class SystemPolicy extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private Timestamp nightlyProcessExecutionTime;
	private int sessionHistoryLife;

	public Timestamp getNightlyProcessExecutionTime() {
		return nightlyProcessExecutionTime;
	}

	public void setNightlyProcessExecutionTime(Timestamp nightlyProcessExecutionTime) {
		this.nightlyProcessExecutionTime = nightlyProcessExecutionTime;
	}

	public int getSessionHistoryLife() {
		return sessionHistoryLife;
	}

	public void setSessionHistoryLife(int sessionHistoryLife) {
		this.sessionHistoryLife = sessionHistoryLife;
	}
}
