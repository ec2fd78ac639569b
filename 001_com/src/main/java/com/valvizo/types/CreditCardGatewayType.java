package com.valvizo.types;

/**
 * The payment service behind a credit card gateway. Stored with the gateway by its key.
 */
public enum CreditCardGatewayType {
    OfficialPaymentsGateway(1);

    private final int key;

    CreditCardGatewayType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /** @return the constant with the given key, or null when none has it */
    public static CreditCardGatewayType findByKey(int key) {
        for (CreditCardGatewayType value : values()) {
            if (value.key == key) {
                return value;
            }
        }
        return null;
    }
}
