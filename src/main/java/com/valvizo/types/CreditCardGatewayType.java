package com.valvizo.types;

/**
 * The payment service behind a credit card gateway.
 */
public enum CreditCardGatewayType {
    /**
     * The only constant, so no other payment service is listed here.
     */
    OfficialPaymentsGateway
}
