package com.valvizo.table;

/**
 * Names of the ClientSettings table and its columns; AccountKey is also the Account row's key, whose
 * AccountID is the location ID.
 */
public final class ClientSettingsTable {
    public static final String Table = "ClientSettings";

    public static final String AccountKey = "AccountKey";
    public static final String PayPointKey = "PayPointKey";
    public static final String PrintJobAuthority = "PrintJobAuthority";

    private ClientSettingsTable() {
    }
}
