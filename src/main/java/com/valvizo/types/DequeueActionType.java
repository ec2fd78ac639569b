package com.valvizo.types;

/**
 * What happens to a print job when it leaves its queue (None while it waits). Stored with the job by its key.
 */
public enum DequeueActionType {
    None(0),
    Print(1),
    Discard(2),
    Bypass(3),
    Expired(4),
    Dequeued(5),
    Failure(6),
    REDIRECT(7);

    /**
     * Stored per job. Keys must stay unique and unchanged, since findByKey returns the first match
     * and null for none.
     */
    private final int key;

    DequeueActionType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static DequeueActionType findByKey(int key) {
        for (DequeueActionType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
