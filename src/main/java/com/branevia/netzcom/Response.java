package com.branevia.netzcom;

import java.math.BigDecimal;

/**
 * The answer of the netZcom service: result 0 on success and a positive code otherwise, whether
 * the client is authorized, the message for the device's screen, the client and its balance.
 */
public class Response {

    /** Done. */
    public static final int RESULT_OK = 0;
    /** No client matches the request's identification (or its PIN). */
    public static final int RESULT_CLIENT_NOT_FOUND = 1;
    /** The balance does not cover the debit. */
    public static final int RESULT_INSUFFICIENT_BALANCE = 2;
    /** The request could not be carried out. */
    public static final int RESULT_ERROR = 3;

    /**
     * Starts as RESULT_ERROR, so a response whose result is never set reports an error.
     */
    private int result = RESULT_ERROR;
    /**
     * Service sets this to true only together with RESULT_OK.
     */
    private boolean authorized;
    private String screenMessage;
    private ClientInformation clientInformation;
    /**
     * On RESULT_INSUFFICIENT_BALANCE this holds the unchanged balance. After a debit or credit it
     * holds the balance with the change applied.
     */
    private BigDecimal aggregatedBalance;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public boolean getAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getScreenMessage() {
        return screenMessage;
    }

    public void setScreenMessage(String screenMessage) {
        this.screenMessage = screenMessage;
    }

    public ClientInformation getClientInformation() {
        return clientInformation;
    }

    public void setClientInformation(ClientInformation clientInformation) {
        this.clientInformation = clientInformation;
    }

    public BigDecimal getAggregatedBalance() {
        return aggregatedBalance;
    }

    public void setAggregatedBalance(BigDecimal aggregatedBalance) {
        this.aggregatedBalance = aggregatedBalance;
    }
}
