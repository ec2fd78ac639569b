package com.branevia.rest;

/**
 * The outcome of checking a v4 REST request's header values: not successful until the checks
 * pass, with a note saying why.
 */
public class NetZcomRestResponse {

    /**
     * Starts false, so every early return in header validation reports failure; only a passed
     * check sets it true.
     */
    private boolean success = false;
    private String note;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
