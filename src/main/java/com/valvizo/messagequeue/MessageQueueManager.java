package com.valvizo.messagequeue;

import com.valvizo.cache.CacheManager;
import com.valvizo.types.ClientPrintJobAuthorityType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores messages for web clients in the message queue cache and wakes the clients' long polls
 * that wait for them.
 */
public final class MessageQueueManager {

    private static final Logger log = LoggerFactory.getLogger(MessageQueueManager.class);

    private static final MessageQueueManager instance = new MessageQueueManager();

    /** The polls waiting for messages; also the lock for storing and waiting. */
    private final List<Waiter> waiters = new ArrayList<>();

    private MessageQueueManager() {
    }

    public static MessageQueueManager getInstance() {
        return instance;
    }

    /** Queues the message and wakes the waiting polls of the clients it is addressed to. */
    public void storeMessage(BaseMessage message) {
        synchronized (waiters) {
            // Stored under the same lock that waitOnMessages queries under. A poll therefore
            // either finds the message in its query or is already registered and gets signalled.
            CacheManager.getMessageQueueCache().addMessage(message);
            boolean wake = false;
            for (Waiter waiter : waiters) {
                if (message.isAddressedTo(waiter.authority, waiter.username, waiter.ipAddress, waiter.workstation)) {
                    waiter.signalled = true;
                    wake = true;
                }
            }
            if (wake) {
                // One monitor serves all polls, so every poll wakes and rechecks its own signalled
                // flag.
                waiters.notifyAll();
            }
        }
        // Logged after the lock is released, so logging does not hold up waiting polls.
        if (log.isDebugEnabled()) {
            log.debug("Queued message: " + message);
        }
    }

    /** Wakes the waiting polls of the client with this user name, IP address and workstation. */
    public void signalClient(String username, String ipAddress, String workstation) {
        synchronized (waiters) {
            boolean wake = false;
            for (Waiter waiter : waiters) {
                // Unlike storeMessage, all three values must match, case ignored; a null matches
                // only null.
                if (same(waiter.username, username) && same(waiter.ipAddress, ipAddress)
                        && same(waiter.workstation, workstation)) {
                    waiter.signalled = true;
                    wake = true;
                }
            }
            if (wake) {
                waiters.notifyAll();
            }
        }
    }

    /**
     * Waits until a print job message for the client is queued or the client is signalled, at most
     * the given time.
     *
     * @return true when a message is queued for the client or it was signalled, false when the
     *         time ran out
     */
    public boolean waitOnMessages(ClientPrintJobAuthorityType authority, String username, String ipAddress,
            String workstation, long timeoutMillis) {
        synchronized (waiters) {
            // A message stored after the caller's query and before this wait is not missed
            if (!CacheManager.getMessageQueueCache()
                             .queryPrintJobMessages(authority, username, ipAddress, workstation).isEmpty()) {
                return true;
            }
            Waiter waiter = new Waiter(authority, username, ipAddress, workstation);
            // Registered while still holding the lock, which wait releases, so storeMessage and
            // signalClient can find it.
            waiters.add(waiter);
            try {
                long end = System.currentTimeMillis() + timeoutMillis;
                long left = timeoutMillis;
                // The left > 0 test keeps wait(0) from waiting with no limit, and the loop absorbs
                // spurious wakeups. A timeout of 0 or less returns false without waiting.
                while (!waiter.signalled && left > 0) {
                    waiters.wait(left);
                    left = end - System.currentTimeMillis();
                }
            } catch (InterruptedException ex) {
                // The interrupt status is kept for the caller; the result is then whatever was
                // signalled so far.
                Thread.currentThread().interrupt();
            } finally {
                // Removed on every exit, so a finished poll is never matched or signalled again.
                waiters.remove(waiter);
            }
            return waiter.signalled;
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** One poll waiting for messages. */
    private static final class Waiter {
        final ClientPrintJobAuthorityType authority;
        final String username;
        final String ipAddress;
        final String workstation;
        boolean signalled;

        Waiter(ClientPrintJobAuthorityType authority, String username, String ipAddress, String workstation) {
            this.authority = authority;
            this.username = username;
            this.ipAddress = ipAddress;
            this.workstation = workstation;
        }
    }
}
