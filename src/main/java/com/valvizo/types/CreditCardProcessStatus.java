package com.valvizo.types;

/**
 * Processing state of a credit card transaction: Started while it runs, then one of the final states. Stored with the transaction by its key.
 */
public enum CreditCardProcessStatus {
    Started(0),
    Completed(1),
    Confirmed(2),
    Error(3),
    Rejected(4);

    /**
     * Keys are what is stored, so renumbering a constant would change the meaning of transactions
     * already stored.
     */
    private final int key;

    CreditCardProcessStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static CreditCardProcessStatus findByKey(int key) {
        // A stored key that no constant has yields null, not an exception.
        for (CreditCardProcessStatus value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
