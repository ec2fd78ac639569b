package com.valvizo.table;

/** Names of the Account table and its columns. */
public final class AccountTable {
    public static final String Table = "Account";

    /**
     * PK_Account refers to this constant, so renaming the column here renames the key as well.
     */
    public static final String AccountKey = "AccountKey";
    public static final String AccountID = "AccountID";
    public static final String RefNo = "RefNo";
    /** The money on the account. */
    public static final String Balance = "Balance";

    /** The primary key column, as persistDTO takes it. */
    public static final String PK_Account = AccountKey;
}
