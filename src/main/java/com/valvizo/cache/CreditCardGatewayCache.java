package com.valvizo.cache;

import com.valvizo.databean.CreditCardGatewayDataBean;
import com.valvizo.exception.DataAccessException;
import com.valvizo.value.CreditCardGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the settings of the active credit card gateway, read from the database on first use.
 */
public class CreditCardGatewayCache {
    private static final Logger log = LoggerFactory.getLogger(CreditCardGatewayCache.class);

    private volatile CreditCardGateway activeGateway;

    /** The active gateway's settings, or null when no gateway is active (or the database fails). */
    public CreditCardGateway getActiveGateway() {
        // Null is not kept. While no gateway is active or the read fails, every call reads the
        // database again. A gateway once read is kept for good.
        if (activeGateway == null) {
            try {
                activeGateway = new CreditCardGatewayDataBean().getActiveGateway();
            } catch (DataAccessException ex) {
                log.error("Cannot read the active credit card gateway", ex);
            }
        }
        return activeGateway;
    }
}
