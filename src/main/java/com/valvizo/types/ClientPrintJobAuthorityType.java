package com.valvizo.types;

/**
 * Which identity of a web client gives it the print job notifications: the user name, the IP address or the machine name (see MessageIdentifierType). Stored with the client settings by its key.
 */
public enum ClientPrintJobAuthorityType {
    /**
     * Keys start at 1, so a stored 0 or any other value makes findByKey return null.
     */
    Username(1),
    IP(2),
    Machinename(3);

    private final int key;

    ClientPrintJobAuthorityType(int key) {
        this.key = key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static ClientPrintJobAuthorityType findByKey(int key) {
        for (ClientPrintJobAuthorityType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
