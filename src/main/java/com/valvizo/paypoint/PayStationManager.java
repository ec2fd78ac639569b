package com.valvizo.paypoint;

import com.valvizo.databean.AccountDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.value.Account;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the pay stations that register with GTX: each station is an account whose account ID is
 * the station's name.
 */
public class PayStationManager {

    private static final Logger log = LoggerFactory.getLogger(PayStationManager.class);

    /**
     * Makes sure the station has its account, creating it on the station's first registration.
     * The station's system (OS name and version, Java version) is only logged: no table holds it.
     */
    public void enforcePayStationExistence(String stationName, String osName, String osVersion,
            String javaVersion) throws DataAccessException {
        AccountDataBean accountDataBean = new AccountDataBean();
        // Looked up by account ID, so a station that registers again under the same name keeps its
        // account and nothing is logged.
        if (accountDataBean.getAccountKey(stationName) != null) {
            return;
        }
        // Only the account ID is set; every other field keeps the value a new Account has.
        Account account = new Account();
        account.setAccountID(stationName);
        accountDataBean.persist(account);
        log.info("Created the account of pay station " + stationName + " (" + osName + " " + osVersion
                + ", Java " + javaVersion + ")");
    }
}
