/*
 * Stand-in for the Windows spooler's job info (JOB_INFO_2); this machine has no Windows spooler.
 * Only the members CleanupThread calls, holding plain values.
 */
package com.valvizo.printer.win32;

import java.util.Date;

/**
 * A spooler job's status bits and submission time.
 */
public class JobInfo2 {

    private final int statusBits;
    private final Date submittedTime;

    /** @param status the job's status bit, or null for none */
    public JobInfo2(JobStatus status, Date submittedTime) {
        // Keeps one bit; Windows may set several.
        this.statusBits = status == null ? 0 : status.bit;
        this.submittedTime = submittedTime;
    }

    public int getStatusBits() {
        return statusBits;
    }

    public Date getSubmittedTime() {
        return submittedTime;
    }
}
