package com.valvizo.messagequeue;

/**
 * Tells a web client that a print job it sent waits in a queue; the client claims the job by its
 * key.
 */
public class PrintJobNotificationMessage extends BaseMessage {

    /**
     * The key a client claims the job by; jobNo is only the spooler's own number.
     */
    private final long jobId;
    private final int jobNo;
    private final String machineIP;
    private final String machineName;
    private final long byteSize;
    private final String userName;

    /**
     * @param jobId the print job's key
     * @param jobNo the job's number in the spooler
     */
    public PrintJobNotificationMessage(long jobId, int jobNo, String machineIP, String machineName, long byteSize,
            String userName) {
        this.jobId = jobId;
        this.jobNo = jobNo;
        this.machineIP = machineIP;
        this.machineName = machineName;
        this.byteSize = byteSize;
        this.userName = userName;
    }

    /** The print job's key. */
    public long getJobId() {
        return jobId;
    }

    @Override
    public String toString() {
        // Null fields print as "null", since string concatenation accepts them.
        return "print job " + jobId + " (spooler job " + jobNo + ", " + byteSize + " bytes) of " + userName + " @ "
               + machineName + " address " + machineIP;
    }
}
