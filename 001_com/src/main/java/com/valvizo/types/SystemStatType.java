package com.valvizo.types;

/**
 * A counter kept by the system statistics collector, stored by its key.
 */
public enum SystemStatType {
    PrintJobsQueued(1),
    PagesQueued(2);

    private final int key;

    SystemStatType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static SystemStatType findByKey(int key) {
        for (SystemStatType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
