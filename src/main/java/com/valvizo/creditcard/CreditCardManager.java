package com.valvizo.creditcard;

import com.valvizo.cache.CacheManager;
import com.valvizo.creditcard.gateway.ICreditCardPaymentGateway;
import com.valvizo.exception.AppException;
import com.valvizo.value.CreditCardGateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the credit card payment gateway that is active: an instance of the class its settings name.
 */
public class CreditCardManager {
    private static final Logger log = LoggerFactory.getLogger(CreditCardManager.class);

    /** The active gateway. @throws AppException when none is active or its class cannot be made */
    public ICreditCardPaymentGateway getActiveCreditCardGatewayRequired() throws AppException {
        CreditCardGateway gateway = CacheManager.getCreditCardGatewayCache().getActiveGateway();
        if (gateway == null) {
            throw new AppException("No credit card gateway is active");
        }
        String className = gateway.getGatewayClassName();
        try {
            // Makes a new instance on every call. The named class needs an accessible no-argument
            // constructor and must implement ICreditCardPaymentGateway; otherwise the call throws
            // AppException.
            return (ICreditCardPaymentGateway) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            throw new AppException("Cannot create the credit card gateway " + className, ex);
        }
    }

    /** The active gateway, or null (logged) when there is none. */
    public ICreditCardPaymentGateway getActiveCreditCardGatewaySilently() {
        try {
            return getActiveCreditCardGatewayRequired();
        } catch (AppException ex) {
            // Only the message is logged here, and callers must handle the null.
            log.warn(ex.getMessage());
            return null;
        }
    }
}
