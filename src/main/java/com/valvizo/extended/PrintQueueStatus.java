package com.valvizo.extended;

/**
 * How busy a print queue is: the time until which the pages released to it are expected to be
 * printing, from the queue's pages per minute.
 */
public class PrintQueueStatus {
    private long busyUntil;

    /**
     * Credits the queue with pages released to it. The pages take pages / pagesPerMinute
     * minutes after the work already credited, or from now when the queue is idle; a queue
     * without a rate takes no time.
     */
    public synchronized void addPages(int pages, int pagesPerMinute) {
        // Queued work is appended after earlier work, never overlapped with it.
        long start = Math.max(busyUntil, System.currentTimeMillis());
        // E.g. an idle queue given 30 pages at 20 ppm ends at now + 90000 ms. The long factor
        // keeps pages * 60000 from overflowing int.
        busyUntil = pagesPerMinute > 0 ? start + pages * 60000L / pagesPerMinute : start;
    }

    /**
     * The time (in milliseconds) until which the pages credited are expected to be printing; a
     * time already past means the queue is idle.
     */
    public synchronized long getBusyUntil() {
        return busyUntil;
    }
}
