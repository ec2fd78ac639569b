/*
 * Gathers what one card deposit needs: the card, the account and purse it credits, the pay source
 * and pay point keys, the client's IP and three prices. The caller fills it in through the
 * setters, and only the account key and total amount can be read back.
 */
package com.valvizo.extended;

/**
 * A deposit that a user pays by credit card into one of their purses.
 */
public class CreditCardDeposit {
    private CreditCard creditCard;
    private int accountKey;
    private String clientIP;
    private int paySourceKey;
    private int payPointKey;
    private int purseKey;
    private Price amount;
    private Price amountFee;
    /**
     * totalAmount is kept exactly as set and is not worked out from amount and amountFee, so a
     * caller that changes either one must set it again.
     */
    private Price totalAmount;

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public int getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(int accountKey) {
        this.accountKey = accountKey;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setPaySourceKey(int paySourceKey) {
        this.paySourceKey = paySourceKey;
    }

    public void setPayPointKey(int payPointKey) {
        this.payPointKey = payPointKey;
    }

    public void setPurseKey(int purseKey) {
        this.purseKey = purseKey;
    }

    public void setAmount(Price amount) {
        this.amount = amount;
    }

    public void setAmountFee(Price amountFee) {
        this.amountFee = amountFee;
    }

    public Price getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Price totalAmount) {
        this.totalAmount = totalAmount;
    }
}
