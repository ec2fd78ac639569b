package com.valvizo.connector.client.eprintit.data;

import javax.print.DocPrintJob;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

/**
 * Follows a print job's events so that a caller can wait until the print service is done with
 * it: completed, cancelled, failed or no more events to come.
 */
public class PrintJobWatcher {

    /**
     * Guarded by this object's monitor. It is never reset, so one watcher serves one job.
     */
    private boolean done = false;

    public PrintJobWatcher(DocPrintJob job) {
        // Any of these four events ends the wait, because a service may send only some of them for
        // a job.
        job.addPrintJobListener(new PrintJobAdapter() {
            @Override
            public void printJobCanceled(PrintJobEvent pje) {
                allDone();
            }

            @Override
            public void printJobCompleted(PrintJobEvent pje) {
                allDone();
            }

            @Override
            public void printJobFailed(PrintJobEvent pje) {
                allDone();
            }

            @Override
            public void printJobNoMoreEvents(PrintJobEvent pje) {
                allDone();
            }
        });
    }

    /**
     * Sets the flag before notifying, so a woken waiter sees done and leaves its loop.
     */
    private synchronized void allDone() {
        done = true;
        notifyAll();
    }

    /**
     * Blocks until one of the final events arrives. It returns at once if one already has. The
     * loop rechecks the flag after every wakeup, including spurious ones.
     */
    public synchronized void waitForDone() throws InterruptedException {
        while (!done) {
            wait();
        }
    }
}
