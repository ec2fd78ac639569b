package com.valvizo.table;

/**
 * Names of the PrintQueue table and its columns; a queue is named by its print server key and
 * queue number. AttachedPrinters holds the queue keys of a load balancer, separated by commas.
 */
public final class PrintQueueTable {
    public static final String Table = "PrintQueue";

    public static final String PrintQueueKey = "PrintQueueKey";
    public static final String PrintServerKey = "PrintServerKey";
    /**
     * A queue is named by PrintServerKey and QueueNo together; PrintJob and PayStationQueues rows
     * store this pair.
     */
    public static final String QueueNo = "QueueNo";
    public static final String QueueName = "QueueName";
    public static final String QueueType = "QueueType";
    public static final String QueueState = "QueueState";
    public static final String PriceSheetID = "PriceSheetID";
    public static final String AutoDeleteQRuleKey = "AutoDeleteQRuleKey";
    public static final String ShowAutoDiscarded = "ShowAutoDiscarded";
    public static final String FreeSkipStation = "FreeSkipStation";
    public static final String KmAutoRelease = "KmAutoRelease";
    public static final String JobExpiry = "JobExpiry";
    public static final String PartialPaidExpiry = "PartialPaidExpiry";
    public static final String UnclaimedExpiry = "UnclaimedExpiry";
    public static final String JobHistoryLifeSpan = "JobHistoryLifeSpan";
    public static final String PagePerMinute = "PagePerMinute";
    public static final String SecurePrintVendor = "SecurePrintVendor";
    /**
     * Holds PrintQueueKey values rather than server and number pairs, e.g. "12,15" for a balancer
     * over the queues keyed 12 and 15.
     */
    public static final String AttachedPrinters = "AttachedPrinters";
    public static final String DriverName = "DriverName";
    public static final String LastStatus = "LastStatus";
    public static final String SnmpHost = "SnmpHost";
    public static final String SnmpCommunity = "SnmpCommunity";
}
