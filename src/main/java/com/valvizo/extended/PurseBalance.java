/*
 * Pairs a purse key with its balance. PurseBalances finds an entry by this key and returns the
 * first match.
 */
package com.valvizo.extended;

/**
 * The balance of one purse of a user.
 */
public class PurseBalance {
    private int purseKey;
    private Price balance;

    public int getPurseKey() {
        return purseKey;
    }

    public void setPurseKey(int purseKey) {
        this.purseKey = purseKey;
    }

    public Price getBalance() {
        return balance;
    }

    public void setBalance(Price balance) {
        this.balance = balance;
    }
}
