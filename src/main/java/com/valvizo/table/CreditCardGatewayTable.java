package com.valvizo.table;

/**
 * Names of the CreditCardGateway table: the credit card payment gateways, one of them active.
 */
public final class CreditCardGatewayTable {
    public static final String Table = "CreditCardGateway";

    public static final String GatewayKey = "GatewayKey";
    public static final String GatewayClass = "GatewayClass";
    /**
     * Marks the gateway in use; per the class comment, only one of the gateway rows is active.
     */
    public static final String Active = "Active";
    public static final String MinimumDepositAmount = "MinimumDepositAmount";
    public static final String MaximumDepositAmount = "MaximumDepositAmount";
    public static final String UserAgreementURL = "UserAgreementURL";
    public static final String UserFeeAmount = "UserFeeAmount";
    public static final String UserFeePercent = "UserFeePercent";
}
