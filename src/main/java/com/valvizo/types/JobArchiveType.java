package com.valvizo.types;

/**
 * What the agent is to do with an archived print job file. Stored with the job archive entry by its key.
 */
public enum JobArchiveType {
    New(0),
    Requeue(1),
    Purge(2);

    /**
     * Stored per archive entry; a new JobArchive defaults to New, so it is stored with key 0.
     */
    private final int key;

    JobArchiveType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static JobArchiveType findByKey(int key) {
        for (JobArchiveType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
