package com.valvizo.util;

import com.valvizo.value.PrintJob;

/**
 * Builds the key that names the print queue a job belongs to.
 */
public final class QueueKeyUtil {

    /**
     * @return "printServerKey:queueNo" of the job, the same for every job of one queue.
     */
    public static String getQueueKey(PrintJob printJob) {
        // Server 12, queue 3 gives "12:3"; the colon keeps server 1, queue 23 ("1:23") apart.
        return printJob.getPrintServerKey() + ":" + printJob.getQueueNo();
    }
}
