/*
 * Holds the system-wide settings as plain fields with no checks: the time of the nightly process,
 * how long session history and logs are kept, and the mail host and port. The int settings read 0
 * until set, and the nightly time and mail host read null until set.
 */
package com.valvizo.value;

import java.sql.Timestamp;

/**
 * The system-wide policy settings.
 */
public class SystemPolicy extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private Timestamp nightlyProcessExecutionTime;
	private int sessionHistoryLife;
	private int logLife;
	private String mailHost;
	private int mailPort;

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

	public int getLogLife() {
		return logLife;
	}

	public void setLogLife(int logLife) {
		this.logLife = logLife;
	}

	public String getMailHost() {
		return mailHost;
	}

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}

	public int getMailPort() {
		return mailPort;
	}

	public void setMailPort(int mailPort) {
		this.mailPort = mailPort;
	}
}
