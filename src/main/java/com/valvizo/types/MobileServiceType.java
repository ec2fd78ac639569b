package com.valvizo.types;

/**
 * The cloud/mobile print service a mobile service account belongs to. Stored with the account by its key.
 */
public enum MobileServiceType {
    /**
     * The only service, so findByKey returns null for any stored key other than 1.
     */
    netZcoreCloudService(1);

    private final int key;

    MobileServiceType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static MobileServiceType findByKey(int key) {
        for (MobileServiceType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
