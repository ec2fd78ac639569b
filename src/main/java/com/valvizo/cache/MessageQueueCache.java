package com.valvizo.cache;

import com.valvizo.messagequeue.BaseMessage;
import com.valvizo.messagequeue.PrintJobNotificationMessage;
import com.valvizo.types.ClientPrintJobAuthorityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * The messages queued for web clients, in the order they were stored, until a client takes them.
 */
public class MessageQueueCache {

    /**
     * Every method holds this object's lock, so the list is only touched under it. LinkedList
     * keeps the order in which messages were stored.
     */
    private final List<BaseMessage> messages = new LinkedList<>();

    /** Queues a message. */
    public synchronized void addMessage(BaseMessage message) {
        messages.add(message);
    }

    /**
     * The print job notifications that a client with the given identity receives under its print
     * job authority; they stay queued until taken.
     */
    public synchronized List<PrintJobNotificationMessage> queryPrintJobMessages(ClientPrintJobAuthorityType authority,
            String username, String ipAddress, String workstation) {
        List<PrintJobNotificationMessage> found = new ArrayList<>();
        for (BaseMessage message : messages) {
            if (message instanceof PrintJobNotificationMessage
                    && message.isAddressedTo(authority, username, ipAddress, workstation)) {
                found.add((PrintJobNotificationMessage) message);
            }
        }
        // A message found here stays queued and is found again by the next query until
        // takeMessages removes it.
        return found;
    }

    /** Removes the messages (as found by a query) from the queue. */
    public synchronized void takeMessages(Collection<? extends BaseMessage> taken) {
        // A message not in the queue is ignored. One queued twice loses one copy for each time it
        // is listed.
        for (BaseMessage message : taken) {
            // Messages do not override equals, so remove() takes exactly this message
            messages.remove(message);
        }
    }
}
