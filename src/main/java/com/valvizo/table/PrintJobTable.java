/*
 * Names the PrintJob columns as constants equal to their own names. The DequeuedJob table reuses
 * these names for its columns, so changing a string here changes the column looked up in both
 * tables. PK_PrintJob follows PrintJobKey.
 */
package com.valvizo.table;

/** Names of the PrintJob table (the print jobs still on their queues) and its columns. */
public final class PrintJobTable {
    public static final String Table = "PrintJob";

    public static final String PrintJobKey = "PrintJobKey";
    public static final String PrintServerKey = "PrintServerKey";
    /**
     * QueueNo together with PrintServerKey names a queue, as in the PrintQueue table;
     * OriginalQueueNo is a second queue number column kept beside it.
     */
    public static final String QueueNo = "QueueNo";
    public static final String OriginalQueueNo = "OriginalQueueNo";
    public static final String JobNo = "JobNo";
    public static final String UserName = "UserName";
    public static final String NotifyName = "NotifyName";
    public static final String ValviZoUsername = "ValviZoUsername";
    public static final String Passwd = "Passwd";
    public static final String DocumentTitle = "DocumentTitle";
    public static final String MachineName = "MachineName";
    public static final String MachineIP = "MachineIP";
    public static final String SiteCode = "SiteCode";
    public static final String PageRange = "PageRange";
    public static final String RefNo = "RefNo";
    public static final String Submitted = "Submitted";
    /**
     * The three Deque columns keep that spelling, without a final u, unlike the DequeuedJob table
     * name; each string must match its column.
     */
    public static final String DequeDate = "DequeDate";
    public static final String DequeAction = "DequeAction";
    public static final String DequeByRule = "DequeByRule";
    public static final String ClaimedByUser = "ClaimedByUser";
    public static final String Color = "Color";
    public static final String Duplex = "Duplex";
    public static final String Pages = "Pages";
    public static final String ColorPages = "ColorPages";
    public static final String Copies = "Copies";
    public static final String ByteSize = "ByteSize";
    /**
     * TotalCost, AmountPaid and DiscountApplied are three separate columns, so what a job cost and
     * what was paid for it are stored apart.
     */
    public static final String TotalCost = "TotalCost";
    public static final String AmountPaid = "AmountPaid";
    public static final String DiscountApplied = "DiscountApplied";
    public static final String Protocol = "Protocol";
    public static final String QRuleData = "QRuleData";
    public static final String MobileUserLinkKey = "MobileUserLinkKey";
    public static final String PointOfSaleAccountKey = "PointOfSaleAccountKey";
    public static final String DequeuedAccountKey = "DequeuedAccountKey";

    /** The primary key column, as persistDTO takes it. */
    public static final String PK_PrintJob = PrintJobKey;
}
