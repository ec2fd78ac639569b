/*
 * Holds the column names of the CloudPrintJob table as string constants, each equal to its own
 * name, so any SQL text built from them uses exactly these spellings. The one derived constant,
 * PK_CloudPrintJob, points at CloudPrintJobKey, so code that names the key through it follows that
 * column.
 */
package com.valvizo.table;

/** Names of the CloudPrintJob table and its columns. */
public final class CloudPrintJobTable {
    public static final String Table = "CloudPrintJob";

    public static final String CloudPrintJobKey = "CloudPrintJobKey";
    /**
     * PrintjobKey keeps its lower-case j, unlike PrintJobTable.PrintJobKey; each string must match
     * the column name as the database has it.
     */
    public static final String PrintjobKey = "PrintjobKey";
    public static final String SubmitID = "SubmitID";
    public static final String Status = "Status";
    public static final String LastUpdate = "LastUpdate";
    public static final String FileName = "FileName";
    public static final String OrigFileName = "OrigFileName";
    public static final String FileSizeKB = "FileSizeKB";
    public static final String PrintName = "PrintName";
    public static final String PassCode = "PassCode";
    public static final String SiteCode = "SiteCode";
    public static final String PageRange = "PageRange";
    public static final String Copies = "Copies";
    public static final String Color = "Color";
    public static final String Duplex = "Duplex";
    public static final String Retry = "Retry";
    public static final String HostIP = "HostIP";
    public static final String HostName = "HostName";
    public static final String Application = "Application";
    public static final String Build = "Build";

    /** The primary key column, as persistDTO takes it. */
    public static final String PK_CloudPrintJob = CloudPrintJobKey;
}
