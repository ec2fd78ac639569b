package com.valvizo.table;

/**
 * Names of the CreditCardTran table (the live credit card transactions) and of its history copy
 * CreditCardTranHistory, which has the same columns.
 */
public final class CreditCardTranTable {
    public static final String Table = "CreditCardTran";
    /**
     * Has the same column names as Table, so the constants below serve both the live table and the
     * history table.
     */
    public static final String HistoryTable = "CreditCardTranHistory";

    public static final String TranKey = "TranKey";
    public static final String AccountKey = "AccountKey";
    public static final String Amount = "Amount";
    public static final String ProcessStatus = "ProcessStatus";
    public static final String Created = "Created";

    /** The primary key column of both tables, as persistDTO takes it. */
    public static final String PK_CreditCardTran = TranKey;
}
