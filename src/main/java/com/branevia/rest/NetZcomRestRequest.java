/*
 * Mutable carrier for one v4 REST request, filled through setters. ZPayHelper.parseNetZcomRest
 * sets the body fields: amount, last job key, the three client identifiers, auth type, PIN, host,
 * application and build. Fields the body does not give keep their defaults: null for strings and
 * the auth type, false for the PIN switch, 0 for the last job key, and zero for the amount.
 */
package com.branevia.rest;

import com.valvizo.extended.Price;
import com.branevia.netzcom.AuthType;

/**
 * A request to the v4 REST service: the header values (vendor, credential, password, site and
 * device) and the fields of its form body (amount, client identification, PIN, the connector's
 * last job key, host, application and build).
 */
public class NetZcomRestRequest {

    private String vendorId;
    private String credential;
    private String password;
    private String siteId;
    private String deviceId;
    /** Zero unless the body gives an amount, as for a balance inquiry. */
    private Price amount = Price.Zero;
    /**
     * parseNetZcomRest sets this to the first non-empty identifier in the order client ID, card
     * number, network ID. It stays null when none of them is given.
     */
    private AuthType authType;
    /**
     * All three identifiers are kept even though the auth type selects one. A body with clientid=7
     * and cardnumber=99 gives CLIENT_ID, with both values set.
     */
    private String clientID;
    private String cardNumber;
    private String networkID;
    /**
     * True exactly when parseNetZcomRest found a non-empty userpin field. userPIN holds that field
     * as sent, or null when it is missing.
     */
    private boolean userPINenabled;
    private String userPIN;
    /**
     * Stays 0 when the body has no lastjobkey field. A value that is not an integer makes
     * parseNetZcomRest return null instead of a request.
     */
    private int lastJobKey;
    /**
     * Host, application and build are kept as the body sent them, or null when absent.
     */
    private String host;
    private String application;
    private String build;

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Price getAmount() {
        return amount;
    }

    /**
     * parseNetZcomRest passes new Price(Float.parseFloat(trimmed value)), so " 12.50 " becomes a
     * Price built from the float 12.5.
     */
    public void setAmount(Price amount) {
        this.amount = amount;
    }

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

    public String getNetworkID() {
        return networkID;
    }

    public void setNetworkID(String networkID) {
        this.networkID = networkID;
    }

    public boolean isUserPINenabled() {
        return userPINenabled;
    }

    public void setUserPINenabled(boolean userPINenabled) {
        this.userPINenabled = userPINenabled;
    }

    public String getUserPIN() {
        return userPIN;
    }

    public void setUserPIN(String userPIN) {
        this.userPIN = userPIN;
    }

    public int getLastJobKey() {
        return lastJobKey;
    }

    public void setLastJobKey(int lastJobKey) {
        this.lastJobKey = lastJobKey;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }
}
