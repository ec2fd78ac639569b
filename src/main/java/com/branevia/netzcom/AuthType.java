package com.branevia.netzcom;

/**
 * How a netZcom request names its client: by account (client) ID, by card number or by network ID.
 */
public enum AuthType {
    CLIENT_ID,
    CARD_NUMBER,
    /**
     * Service resolves this through the client ID, the same as CLIENT_ID.
     */
    NETWORK_ID
}
