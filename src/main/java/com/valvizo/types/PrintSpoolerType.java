package com.valvizo.types;

/**
 * The print spooler that a print server's agent drives. Stored with the print server by its key; agents send the key when they register.
 */
public enum PrintSpoolerType {
    Windows(1),
    CUPS(2),
    LPRng(3);

    private final int key;

    PrintSpoolerType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static PrintSpoolerType findByKey(int key) {
        // A key sent by an agent that matches no spooler yields null rather than an exception.
        for (PrintSpoolerType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
