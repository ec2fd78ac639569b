package com.valvizo.types;

/**
 * Whether a print queue prints its jobs (ACTIVE) or only records them (LOG_ONLY). Stored with the queue by its key.
 */
public enum PrintQueueState {
    ACTIVE(0),
    LOG_ONLY(1);

    private final int key;

    PrintQueueState(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static PrintQueueState findByKey(int key) {
        // A stored key other than 0 or 1 gives null rather than an exception.
        for (PrintQueueState value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
