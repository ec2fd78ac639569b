/*
 * Gives the MobileServiceAccount column names as constants whose values equal their names. The key
 * constant PK_MOBILESERVICE is AccountKey itself, so a row is fetched, updated or deleted by the
 * same key as the account it belongs to.
 */
package com.valvizo.table;

/** Names of the MobileServiceAccount table and its columns; AccountKey is also the Account row's key. */
public final class MobileServiceAccountTable {
    public static final String Table = "MobileServiceAccount";

    public static final String AccountKey = "AccountKey";
    public static final String MobileService = "MobileService";
    public static final String ServiceUsername = "ServiceUsername";
    public static final String ServicePassword = "ServicePassword";
    public static final String ClientID = "ClientID";
    public static final String AuthBasic = "AuthBasic";
    public static final String OrgSubDomain = "OrgSubDomain";
    public static final String Created = "Created";
    public static final String DeviceID = "DeviceID";
    public static final String SiteID = "SiteID";
    public static final String BaseURL = "BaseURL";
    public static final String LastJobKey = "LastJobKey";
    /**
     * The mobile queue and the second queue are each given by a queue number plus a server number,
     * kept as two separate columns per queue.
     */
    public static final String MobileQueueNo = "MobileQueueNo";
    public static final String MobileQueueServerNo = "MobileQueueServerNo";
    public static final String SecondQueueNo = "SecondQueueNo";
    public static final String SecondQueueServerNo = "SecondQueueServerNo";
    public static final String Prod = "Prod";

    /** The primary key column, as persistDTO takes it. */
    public static final String PK_MOBILESERVICE = AccountKey;
}
