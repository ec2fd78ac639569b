package com.valvizo.table;

/** Names of the PayPoint table and its columns. */
public final class PayPointTable {
    public static final String Table = "PayPoint";

    /**
     * Same column name as PayPointKey in the ClientSettings, PayStation and PayPointPurse tables.
     */
    public static final String PayPointKey = "PayPointKey";
    public static final String RequireClient = "RequireClient";
}
