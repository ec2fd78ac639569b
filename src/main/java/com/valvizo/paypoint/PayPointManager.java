package com.valvizo.paypoint;

import com.valvizo.databean.AccountDataBean;
import com.valvizo.databean.PayPointDataBean;
import com.valvizo.databean.PayPointPurseDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.extended.Price;
import com.valvizo.extended.PurseBalance;
import com.valvizo.extended.PurseBalances;
import com.valvizo.extended.ValviZoUserToken;
import com.valvizo.value.PayPoint;

import java.math.BigDecimal;

/**
 * The pay points: which purses a user can pay into at a pay point, with the user's balance.
 */
public class PayPointManager {

    /**
     * Sets the token's purse balances to the purses of the pay point (when the key is 0, the pay
     * point of the point of sale account). A user's account keeps one balance, which each purse shows.
     */
    public void setAvailablePursesByPayPoint(ValviZoUserToken token, int payPointKey, int pointOfSaleAccountKey)
            throws DataAccessException {
        if (payPointKey == 0) {
            PayPoint payPoint = new PayPointDataBean().getPayPointFromPayStation(pointOfSaleAccountKey);
            // A station with no pay point leaves the key at 0, which is then looked up as it
            // stands.
            payPointKey = payPoint == null ? 0 : payPoint.getKey();
        }
        // Read once, before the lock, so every purse shows the same balance.
        BigDecimal balance = new AccountDataBean().getBalance(token.getValviZoUser().getKey());
        PurseBalances purseBalances = token.getPurseBalances();
        // The list is cleared and refilled under the lock, so other code that synchronizes on it
        // never sees it half built.
        synchronized (purseBalances) {
            purseBalances.clear();
            // Only the map's keys are used. An empty map leaves the token with no purses.
            for (Integer purseKey : new PayPointPurseDataBean().getPayPointPursesAsMap(payPointKey).keySet()) {
                PurseBalance purseBalance = new PurseBalance();
                purseBalance.setPurseKey(purseKey);
                purseBalance.setBalance(new Price(balance.floatValue()));
                purseBalances.add(purseBalance);
            }
        }
    }
}
