package com.valvizo.table;

/** Names of the Accounting table (each day's printed jobs, pages and amount per account) and its columns. */
public final class AccountingTable {
    public static final String Table = "Accounting";

    /**
     * With AccountKey, a row names one account's totals for one day.
     */
    public static final String AccountingDate = "AccountingDate";
    public static final String AccountKey = "AccountKey";
    public static final String Jobs = "Jobs";
    public static final String Pages = "Pages";
    public static final String Amount = "Amount";
}
