/*
 * Mutable carrier for one device payment request, filled through setters and read by Service.
 * Service reads the amount, the client authentication, the PIN switch, the PIN itself and the
 * device ID. The other device details are stored here but have no getter.
 */
package com.branevia.netzcom;

import java.math.BigDecimal;

/**
 * A netZcom payment request from a device: the client, the amount, the user PIN when the device
 * asks for one, and the device's own details.
 */
public class Request {

    /**
     * Starts at zero, so a request whose amount is never set gives handleDeductBalance and
     * handleAddBalance a zero change. With setAmount(null), handleDeductBalance throws on negate
     * and handleAddBalance passes a null change, which handle treats as a balance inquiry.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * When null, or when its auth type is null, findUser finds no user and the request ends with
     * RESULT_CLIENT_NOT_FOUND.
     */
    private ClientAuthentication clientAuthentication;
    /**
     * When true, findUser requires a non-empty userPIN and matches it against the user's password;
     * when false, userPIN is not read at all.
     */
    private boolean userPINEnabled;
    private String userPIN;
    /**
     * Service uses this only in its debug line after a balance change.
     */
    private String deviceID;
    private String mac;
    private String vendorID;
    private boolean generateTransactionID;
    private boolean offlineMode;
    private String paymentCardType;
    private String transactionCode;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public ClientAuthentication getClientAuthentication() {
        return clientAuthentication;
    }

    public void setClientAuthentication(ClientAuthentication clientAuthentication) {
        this.clientAuthentication = clientAuthentication;
    }

    public boolean isUserPINEnabled() {
        return userPINEnabled;
    }

    public void setUserPINEnabled(boolean userPINEnabled) {
        this.userPINEnabled = userPINEnabled;
    }

    public String getUserPIN() {
        return userPIN;
    }

    public void setUserPIN(String userPIN) {
        this.userPIN = userPIN;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setMAC(String mac) {
        this.mac = mac;
    }

    public void setVendorID(String vendorID) {
        this.vendorID = vendorID;
    }

    public void setGenerateTransactionID(boolean generateTransactionID) {
        this.generateTransactionID = generateTransactionID;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void setPaymentCardType(String paymentCardType) {
        this.paymentCardType = paymentCardType;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }
}
