package com.valvizo.cache;

import com.valvizo.extended.PrintQueueStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How busy each print queue is, kept in memory by print server key and queue number while the
 * program runs.
 */
public class PrintQueueStatusCache {

    private final Map<String, PrintQueueStatus> statuses = new ConcurrentHashMap<>();

    /**
     * The status of the queue; a queue seen for the first time starts idle.
     */
    public PrintQueueStatus getPrintQueueStatus(int printServerKey, int queueNo) {
        // The numbers are joined with a colon: server 3, queue 12 gives "3:12", and server 31,
        // queue 2 gives "31:2", so the two keys stay distinct.
        return statuses.computeIfAbsent(printServerKey + ":" + queueNo, key -> new PrintQueueStatus());
    }
}
