package com.valvizo.table;

/** Names of the PayPointPurse table and its columns: one row per purse that a pay point accepts. */
public final class PayPointPurseTable {
    public static final String Table = "PayPointPurse";

    /**
     * A pay point that accepts several purses has one row for each purse.
     */
    public static final String PayPointKey = "PayPointKey";
    public static final String PurseKey = "PurseKey";
}
