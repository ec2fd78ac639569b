package com.valvizo.table;

/** Names of the ScheduledQuota table (amounts added to account balances on a schedule) and its columns. */
public final class ScheduledQuotaTable {
    public static final String Table = "ScheduledQuota";

    public static final String AccountKey = "AccountKey";
    /**
     * Added to the balance of the account named by AccountKey each time the schedule runs.
     */
    public static final String Amount = "Amount";
    public static final String IntervalDays = "IntervalDays";
    public static final String NextRunDate = "NextRunDate";
}
