package com.valvizo.table;

/**
 * Names of the ClientSettings table and its columns; AccountKey is also the Account row's key, whose
 * AccountID is the location ID.
 */
public final class ClientSettingsTable {
    public static final String Table = "ClientSettings";

    public static final String AccountKey = "AccountKey";
    public static final String PayPointKey = "PayPointKey";
    /**
     * Holds a ClientPrintJobAuthorityType key: 1 for user name, 2 for IP address, 3 for machine
     * name.
     */
    public static final String PrintJobAuthority = "PrintJobAuthority";
    /** IP address that the location's requests come from. */
    public static final String IPAddress = "IPAddress";
    /** 'Y' on the location whose settings apply where no location is known. */
    public static final String DefaultSettings = "DefaultSettings";
}
