/*
 * Gives the PrintServer column names as constants equal to their own names; PrintServerKey here is
 * the same key that PrintQueue, PrintJob, QRule and JobArchive rows carry.
 */
package com.valvizo.table;

/** Names of the PrintServer table and its columns. */
public final class PrintServerTable {
    public static final String Table = "PrintServer";

    public static final String PrintServerKey = "PrintServerKey";
    public static final String PrintServerName = "PrintServerName";
    public static final String SpoolFileDirectory = "SpoolFileDirectory";
    public static final String SpoolerType = "SpoolerType";
    public static final String OsName = "OsName";
    public static final String OsVersion = "OsVersion";
    public static final String JavaVersion = "JavaVersion";
}
