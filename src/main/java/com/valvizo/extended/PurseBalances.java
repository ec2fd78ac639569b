package com.valvizo.extended;

import java.util.ArrayList;

/**
 * The purse balances of a user.
 */
public class PurseBalances extends ArrayList<PurseBalance> {
    private static final long serialVersionUID = 1L;

    /**
     * The balance of the purse with the key; null when the user has no such purse.
     */
    public PurseBalance getPurseBalanceByKey(int purseKey) {
        // Linear search; with duplicate purse keys the first entry wins.
        for (PurseBalance purseBalance : this) {
            if (purseBalance.getPurseKey() == purseKey) {
                return purseBalance;
            }
        }
        return null;
    }
}
