package com.valvizo.threading;

/**
 * A manual-reset event: once signalled it stays signalled, releasing every waiter, until
 * {@link #reset()} is called.
 */
public class Event {
    private boolean signalled;

    /** @param signalled whether the event starts signalled */
    public Event(boolean signalled) {
        this.signalled = signalled;
    }

    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }

    public synchronized void reset() {
        signalled = false;
    }

    /** Blocks until the event is signalled; returns at once when it already is. */
    public synchronized void waitForSingleObject() throws InterruptedException {
        // Loops because wait can return without a signal, or after reset has run again.
        while (!signalled) {
            wait();
        }
    }

    /**
     * Waits up to {@code timeout} milliseconds for the event.
     *
     * @return 0 when the event is signalled, 1 when the time ran out or the wait was interrupted
     *         (the thread's interrupt flag is then set again)
     */
    public synchronized int waitForSingleObject(long timeout) {
        // The deadline is fixed once, so wakeups never extend the total wait.
        long deadline = System.currentTimeMillis() + timeout;
        try {
            long left = timeout;
            // left > 0 makes a timeout of 0 or less return at once, since wait(0) would block
            // forever.
            while (!signalled && left > 0) {
                wait(left);
                left = deadline - System.currentTimeMillis();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return signalled ? 0 : 1;
    }
}
