package com.valvizo.dispatch.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages for the user that a request gathers (errors, "negative content"), and the last
 * exception that came with one. Views read it from the request attribute "actionMessage".
 */
public class ActionMessage {
    private final List<String> negativeContent = new ArrayList<>();
    private Throwable lastSetThrown;

    /** Replaces all messages with this one. */
    public void setNegativeContent(String message) {
        // Clearing first leaves exactly one message in the list.
        negativeContent.clear();
        negativeContent.add(message);
    }

    public void setNegativeContent(String message, Throwable thrown) {
        setNegativeContent(message);
        // Only the latest exception is kept. Later calls without an exception leave it unchanged.
        lastSetThrown = thrown;
    }

    public void addToNegativeContent(String message) {
        negativeContent.add(message);
    }

    public void addToNegativeContent(String message, Throwable thrown) {
        addToNegativeContent(message);
        lastSetThrown = thrown;
    }

    public List<String> getNegativeContent() {
        // The live list, not a copy. Changes made through it show in the view.
        return negativeContent;
    }

    public boolean hasExceptions() {
        return lastSetThrown != null;
    }

    public Throwable getLastSetThrown() {
        return lastSetThrown;
    }
}
