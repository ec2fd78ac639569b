package com.valvizo.types;

/**
 * A web client's request to the message queue servlet; the key is the value of its
 * {@code command} parameter.
 */
public enum MessageQueueRequestType {
    RegisterRequest("register"),
    UnregisterRequest("unregister"),
    QueryRequest("query"),
    TakeRequest("take");

    private final String key;

    MessageQueueRequestType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** @return the request with the given command (case ignored), or null when none has it */
    public static MessageQueueRequestType find(String key) {
        for (MessageQueueRequestType value : values()) {
            // equalsIgnoreCase is false for null, so a missing or unknown command gives null;
            // "TAKE" finds TakeRequest.
            if (value.key.equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
