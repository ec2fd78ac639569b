package com.valvizo.types;

/**
 * Bit mask of the credit card brands a payment gateway accepts, one bit per brand.
 */
public final class CreditCardMask {
    /**
     * Each brand has its own bit, so brands combine by OR: VISA | DISCOVER is 9, and
     * containsVisa(9) is true.
     */
    public static final int VISA = 1;
    public static final int MASTER_CARD = 2;
    public static final int AMERICAN_EXPRESS = 4;
    public static final int DISCOVER = 8;

    private CreditCardMask() {
    }

    public static boolean containsVisa(int mask) {
        return (mask & VISA) != 0;
    }

    public static boolean containsMasterCard(int mask) {
        return (mask & MASTER_CARD) != 0;
    }

    public static boolean containsAmericanExpress(int mask) {
        return (mask & AMERICAN_EXPRESS) != 0;
    }

    public static boolean containsDiscover(int mask) {
        return (mask & DISCOVER) != 0;
    }
}
