package com.valvizo.table;

/**
 * Names of the UserSession table (the live user sessions) and of its history copy UserSessionHistory,
 * which has the same columns. A session whose EndDate is NULL is still open.
 */
public final class UserSessionTable {
    public static final String Table = "UserSession";
    /**
     * Has the same columns as Table, so these constants serve both tables.
     */
    public static final String HistoryTable = "UserSessionHistory";

    public static final String SessionKey = "SessionKey";
    public static final String AccountKey = "AccountKey";
    public static final String StartDate = "StartDate";
    public static final String EndDate = "EndDate";
}
