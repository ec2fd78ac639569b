package com.valvizo.creditcard.gateway;

import com.valvizo.types.CreditCardGatewayType;
import com.valvizo.value.CreditCardTran;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A credit card payment gateway: the outside billing service that charges users' cards for
 * deposits. The active one is named in the CreditCardGateway table.
 */
public interface ICreditCardPaymentGateway {

    /**
     * Implementations are made by class name through a no-argument constructor, one new instance
     * per lookup. The type is what the transaction logs name.
     */
    CreditCardGatewayType getGatewayType();

    /** The card brands accepted, as a CreditCardMask bit mask. */
    int cardsAccepted();

    /** True when the gateway collects the card details on its own pages instead of ours. */
    boolean isRemoteInfoCollection();

    /** True when the deposit is posted to the gateway's page for it to collect the card details. */
    boolean isPostForRemoteCollection();

    /** The URL of the gateway's page that the deposit of the transaction is posted to. */
    String getRemoteCollectionUrl(CreditCardTran transaction, HttpServletRequest request);

    /** The form fields posted to the gateway's page for the transaction. */
    Map<String, String> getPostParameters(CreditCardTran transaction, HttpServletRequest request);
}
