package com.valvizo.types;

/**
 * Who claimed a waiting print job. Stored with the job by its key.
 */
public enum ClaimedByUserType {
    /**
     * Keys are stored with jobs, so never change or reuse a key; reordering the constants is
     * harmless.
     */
    NotClaimed(0),
    ClaimedAtClient(1),
    ClaimedByMyPC(2),
    ClaimedByEnvisionWare(3),
    ClaimedByComprise(4),
    ClaimedBySystem(5),
    ClaimedByneZcorePrint(6);

    private final int key;

    ClaimedByUserType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static ClaimedByUserType findByKey(int key) {
        for (ClaimedByUserType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
