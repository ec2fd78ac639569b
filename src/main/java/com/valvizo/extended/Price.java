package com.valvizo.extended;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of money in dollars and cents. A price never changes: the arithmetic gives a new
 * price, rounded half up to whole cents.
 */
public class Price implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One shared instance is enough, because prices never change.
     */
    public static final Price Zero = new Price();

    private final BigDecimal amount;

    public Price() {
        this(BigDecimal.ZERO);
    }

    public Price(float amount) {
        // Float.toString keeps the decimal digits the float was written with, e.g. 0.1 stays 0.10.
        this(new BigDecimal(Float.toString(amount)));
    }

    public Price(Price other) {
        this(other.amount);
    }

    private Price(BigDecimal amount) {
        // Every constructor ends here, so the scale is always 2; for example, 1.005 becomes 1.01.
        this.amount = amount.setScale(2, RoundingMode.HALF_UP);
    }

    public Price add(Price other) {
        return new Price(amount.add(other.amount));
    }

    /**
     * This price times the factor, e.g. 2.00 times 0.5 gives 1.00.
     */
    public Price multiply(float factor) {
        // The product is rounded again; for example, 1.25 times 0.5 is 0.625, which gives 0.63.
        return new Price(amount.multiply(new BigDecimal(Float.toString(factor))));
    }

    public boolean greaterThan(Price other) {
        return amount.compareTo(other.amount) > 0;
    }

    public boolean lessThanOrEqualTo(Price other) {
        return amount.compareTo(other.amount) <= 0;
    }

    public float toFloat() {
        // A float may not hold the exact cents, while toBigDecimal does.
        return amount.floatValue();
    }

    public BigDecimal toBigDecimal() {
        return amount;
    }

    /**
     * The amount with a dollar sign, e.g. "$12.50" or "-$1.00".
     */
    public String formatCurrency() {
        // Uses abs so the minus sign comes before the dollar sign.
        return (amount.signum() < 0 ? "-$" : "$") + amount.abs().toPlainString();
    }

    @Override
    public boolean equals(Object other) {
        // Uses compareTo, so the scale plays no part in equality.
        return other instanceof Price && amount.compareTo(((Price) other).amount) == 0;
    }

    @Override
    public int hashCode() {
        // Consistent with equals only because every amount has scale 2.
        return amount.hashCode();
    }

    /**
     * The amount with two decimals and no currency sign, e.g. "12.50".
     */
    @Override
    public String toString() {
        return amount.toPlainString();
    }
}
