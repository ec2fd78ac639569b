package com.valvizo.table;

/** Names of the JobArchive table and its columns. */
public final class JobArchiveTable {
    public static final String Table = "JobArchive";

    public static final String ArchiveID = "ArchiveID";
    public static final String PrintServerKey = "PrintServerKey";
    public static final String PrintQueueNum = "PrintQueueNum";
    /**
     * Spelled Printjobkey, which differs only by case from PrintJobTable.PrintJobKey.
     */
    public static final String Printjobkey = "Printjobkey";
    public static final String FileName = "FileName";
    public static final String ArchiveType = "ArchiveType";
    public static final String CreatedDate = "CreatedDate";
    public static final String TargetQueueNo = "TargetQueueNo";
    public static final String Recharge = "Recharge";

    /** The primary key column, as persistDTO takes it. */
    public static final String PK_JobArchive = ArchiveID;
}
