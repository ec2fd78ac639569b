package com.valvizo.printer;

import com.valvizo.printer.win32.JobInfo2;
import com.valvizo.value.PrintJob;

import java.io.File;

/**
 * A print queue of the local spooler as the agent uses it: open a queue by name, read a job's
 * status and spool files, and print archived spool files as a new job. Failures are unchecked.
 */
public interface IPrinter {

    /**
     * Selects the queue that the job and spool file calls work on. close forgets it, and isOpen
     * tells whether one is selected.
     */
    void open(String queueName);

    void close();

    boolean isOpen();

    /** The job as the spooler holds it in the open queue, or null when it no longer holds it. */
    JobInfo2 getJob(int jobNo);

    /** The spool files of a job of the open queue. */
    File[] getSpoolFiles(int jobNo);

    /**
     * Prints the spool files as a new job of the queue with the given number.
     *
     * @return the new job's number, or a value below 1 when it failed
     */
    int addSpoolFilesToQueue(PrintJob printJob, boolean recharge, int queueNo, File[] spoolFiles);
}
