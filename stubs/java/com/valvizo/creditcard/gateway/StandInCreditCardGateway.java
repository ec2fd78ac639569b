package com.valvizo.creditcard.gateway;

import com.valvizo.creditcard.gateway.ICreditCardPaymentGateway;
import com.valvizo.types.CreditCardGatewayType;
import com.valvizo.types.CreditCardMask;
import com.valvizo.value.CreditCardTran;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * STAND-IN for the credit card payment gateway, a billing service outside this program. It
 * talks to no payment service and always answers declined/unpaid: it charges no card and
 * approves no deposit, so nothing paid through it is ever credited. The card details are taken on
 * this program's own pages (no remote collection, nothing posted elsewhere). Name this class in
 * the GatewayClass column of the active CreditCardGateway row to use it.
 */
public class StandInCreditCardGateway implements ICreditCardPaymentGateway {

    @Override
    public CreditCardGatewayType getGatewayType() {
        return CreditCardGatewayType.OfficialPaymentsGateway;
    }

    @Override
    public int cardsAccepted() {
        return CreditCardMask.VISA | CreditCardMask.MASTER_CARD | CreditCardMask.AMERICAN_EXPRESS
                | CreditCardMask.DISCOVER;
    }

    @Override
    public boolean isRemoteInfoCollection() {
        return false;
    }

    @Override
    public boolean isPostForRemoteCollection() {
        return false;
    }

    /** Nothing is posted to a stand-in. */
    @Override
    public String getRemoteCollectionUrl(CreditCardTran transaction, HttpServletRequest request) {
        return null;
    }

    @Override
    public Map<String, String> getPostParameters(CreditCardTran transaction, HttpServletRequest request) {
        return Collections.emptyMap();
    }
}
