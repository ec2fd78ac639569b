package com.valvizo.extended;

import com.valvizo.value.PrintJob;

/**
 * A print job as listed for a user or pay station, with whether the user may release it.
 */
public class PrintJobExtended extends PrintJob {
    /**
     * Declared because ArrayList is Serializable; nothing in this class is Serializable itself.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so a job counts as not releasable until the lister sets it.
     */
    private boolean hasAccess;

    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }
}
