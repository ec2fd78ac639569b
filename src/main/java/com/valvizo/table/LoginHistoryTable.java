package com.valvizo.table;

/** Names of the LoginHistory table and its columns. */
public final class LoginHistoryTable {
    public static final String Table = "LoginHistory";

    /**
     * LoginDate is the only column that this class names.
     */
    public static final String LoginDate = "LoginDate";
}
