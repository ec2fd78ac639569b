/*
 * Stand-in for the Windows spooler's job status bits (JOB_STATUS_* of a JOB_INFO_2); this machine
 * has no Windows spooler. Only the members CleanupThread calls, with the Windows bit values.
 */
package com.valvizo.printer.win32;

/**
 * A status bit of a spooler job.
 */
public enum JobStatus {
    Paused(0x00000001),
    Printed(0x00000080);

    final int bit;

    JobStatus(int bit) {
        this.bit = bit;
    }

    public boolean isSet(int statusBits) {
        return (statusBits & bit) != 0;
    }
}
