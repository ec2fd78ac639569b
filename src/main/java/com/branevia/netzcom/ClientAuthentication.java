package com.branevia.netzcom;

/**
 * The client part of a netZcom request: the kind of identification and the client ID or card
 * number given.
 */
public class ClientAuthentication {

    private AuthType authType;
    private String clientID;
    /**
     * Read only for CARD_NUMBER; the other auth types use clientID.
     */
    private String cardNumber;

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
