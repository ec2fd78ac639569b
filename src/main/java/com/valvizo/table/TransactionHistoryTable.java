package com.valvizo.table;

/** Names of the TransactionHistory table (the account transactions kept in history) and its columns. */
public final class TransactionHistoryTable {
    public static final String Table = "TransactionHistory";

    public static final String TranKey = "TranKey";
    public static final String AccountKey = "AccountKey";
    /**
     * An account ID, not a key like AccountKey; AccountTable keeps both of these columns.
     */
    public static final String UpdateByAccountID = "UpdateByAccountID";
    public static final String Note = "Note";

    /** The primary key column, as persistDTO takes it. */
    public static final String PK_TransactionHistory = TranKey;
}
