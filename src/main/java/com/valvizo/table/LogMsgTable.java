package com.valvizo.table;

/** Names of the LogMsg table (log messages kept in the database) and its columns. */
public final class LogMsgTable {
    /**
     * Rows here are kept for the number of days in SystemPolicyTable.LogLife.
     */
    public static final String Table = "LogMsg";

    public static final String LogDate = "LogDate";
}
