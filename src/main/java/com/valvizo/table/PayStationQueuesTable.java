package com.valvizo.table;

/** Names of the PayStationQueues table (the queues each pay station account serves) and its columns. */
public final class PayStationQueuesTable {
    public static final String Table = "PayStationQueues";

    public static final String PayStationQueueKey = "PayStationQueueKey";
    public static final String PayStationAccountKey = "PayStationAccountKey";
    /**
     * PrintServerKey with QueueNo names one queue, as in PrintQueueTable, and a pay station
     * account has one row per queue.
     */
    public static final String PrintServerKey = "PrintServerKey";
    public static final String QueueNo = "QueueNo";
}
