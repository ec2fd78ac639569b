package com.valvizo.table;

/**
 * Names of the MobileUserLink table and its columns; AccountKey is NULL while the mobile user name
 * is linked to no account.
 */
public final class MobileUserLinkTable {
    public static final String Table = "MobileUserLink";

    public static final String LinkKey = "LinkKey";
    /**
     * A link row can exist for a mobile user name before it has an account.
     */
    public static final String MobileUsername = "MobileUsername";
    public static final String AccountKey = "AccountKey";

    /** The primary key column, as persistDTO takes it. */
    public static final String PK_MobileUserLink = LinkKey;
}
