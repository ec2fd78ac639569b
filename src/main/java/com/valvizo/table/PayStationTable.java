package com.valvizo.table;

/** Names of the PayStation table (the pay point of each pay station account) and its columns. */
public final class PayStationTable {
    public static final String Table = "PayStation";

    /**
     * Each pay station account's row names its pay point by PayPointKey.
     */
    public static final String AccountKey = "AccountKey";
    public static final String PayPointKey = "PayPointKey";
}
