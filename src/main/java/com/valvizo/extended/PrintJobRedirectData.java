package com.valvizo.extended;

import java.io.Serializable;

/**
 * What a print agent sends to move a current print job to another queue: the job, the queue it
 * goes to and the job number the spooler gave it there.
 */
public class PrintJobRedirectData implements Serializable {
    /**
     * Fixed so that serialized copies of the unchanged class stay readable.
     */
    private static final long serialVersionUID = 1L;

    private int printJobKey;
    /**
     * ServerQueue is Serializable too, which serializing this object requires.
     */
    private ServerQueue destination;
    /**
     * The spooler's number for the job in the destination queue, not the job's key.
     */
    private int newJobNo;

    public int getPrintJobKey() {
        return printJobKey;
    }

    public void setPrintJobKey(int printJobKey) {
        this.printJobKey = printJobKey;
    }

    public ServerQueue getDestination() {
        return destination;
    }

    public void setDestination(ServerQueue destination) {
        this.destination = destination;
    }

    public int getNewJobNo() {
        return newJobNo;
    }

    public void setNewJobNo(int newJobNo) {
        this.newJobNo = newJobNo;
    }
}
