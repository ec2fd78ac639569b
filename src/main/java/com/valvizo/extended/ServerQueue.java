package com.valvizo.extended;

import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;

import java.io.Serializable;

/**
 * A print queue named together with its print server, e.g. as the queue a print job is
 * redirected to.
 */
public class ServerQueue implements Serializable {
    private static final long serialVersionUID = 1L;

    private int printServerKey;
    private int queueNo;
    private String queueName;

    /**
     * Copies the server key, queue number and name as they are at this call. There are no setters,
     * so outside deserialization this factory is the only way to fill the fields.
     */
    public static ServerQueue createFromPrintQueue(PrintServer printServer, PrintQueue printQueue) {
        ServerQueue serverQueue = new ServerQueue();
        serverQueue.printServerKey = printServer.getKey();
        serverQueue.queueNo = printQueue.getQueueNo();
        serverQueue.queueName = printQueue.getQueueName();
        return serverQueue;
    }

    public int getPrintServerKey() {
        return printServerKey;
    }

    public int getQueueNo() {
        return queueNo;
    }

    public String getQueueName() {
        return queueName;
    }
}
