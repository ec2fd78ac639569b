package com.valvizo.connector.client.zcoreprint.data;

import java.util.List;

/**
 * The cloud print service's answer to a pending-jobs request: whether the connector was
 * authorized, its note and the jobs.
 */
public class ZprintJobListResponse {

    private boolean authorized;
    private String note;
    private List<ZprintJobInfo> printJobs;

    public boolean getAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Null until setPrintJobs is called, so callers may get null rather than an empty list.
     */
    public List<ZprintJobInfo> getPrintJobs() {
        return printJobs;
    }

    public void setPrintJobs(List<ZprintJobInfo> printJobs) {
        this.printJobs = printJobs;
    }
}
