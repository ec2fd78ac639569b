package com.valvizo.table;

/** Names of the SystemPolicy table and its columns; the table holds the one system policy row. */
public final class SystemPolicyTable {
    public static final String Table = "SystemPolicy";

    /**
     * Key of the one policy row; the settings below are columns of that row.
     */
    public static final String PolicyKey = "PolicyKey";
    public static final String NightlyProcessExecutionTime = "NightlyProcessExecutionTime";
    public static final String SessionHistoryLife = "SessionHistoryLife";
    /** Days that log files and log messages are kept. */
    public static final String LogLife = "LogLife";
    /** SMTP server that user notifications are sent through. */
    public static final String MailHost = "MailHost";
    /**
     * Port of the MailHost SMTP server.
     */
    public static final String MailPort = "MailPort";
}
