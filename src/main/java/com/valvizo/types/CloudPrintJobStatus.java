package com.valvizo.types;

/**
 * Processing state of a cloud print job. Stored with the cloud job by its key.
 */
public enum CloudPrintJobStatus {
    /**
     * Keys are stored with cloud jobs, so a constant's key must never change; give new states new
     * keys.
     */
    NEW(0),
    READY(1),
    PRE_PROCESSED(2),
    WAITING_FOR_PRINTNAME(3),
    FILE_NOT_FOUND(4),
    REJECTED_EXCEPTION(5),
    DOWNLOAD_TIME_EXPIRED(6);

    private final int key;

    CloudPrintJobStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static CloudPrintJobStatus findByKey(int key) {
        for (CloudPrintJobStatus value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
