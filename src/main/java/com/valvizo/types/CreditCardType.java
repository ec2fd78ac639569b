package com.valvizo.types;

/**
 * A credit card brand. The key is the value of the card type field of the deposit form.
 */
public enum CreditCardType {
    Visa(1),
    MasterCard(2),
    AmericanExpress(3),
    Discover(4);

    /**
     * Matched against the submitted form value; only getTypeByKey reads it.
     */
    private final int key;

    CreditCardType(int key) {
        this.key = key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static CreditCardType getTypeByKey(int key) {
        // An unknown or missing card type value from the form gives null.
        for (CreditCardType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
