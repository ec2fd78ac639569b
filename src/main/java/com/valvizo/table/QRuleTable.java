package com.valvizo.table;

/** Names of the QRule table (the queue rules of the print servers) and its columns. */
public final class QRuleTable {
    public static final String Table = "QRule";

    public static final String QRuleKey = "QRuleKey";
    /**
     * Each queue rule belongs to one print server.
     */
    public static final String PrintServerKey = "PrintServerKey";
}
