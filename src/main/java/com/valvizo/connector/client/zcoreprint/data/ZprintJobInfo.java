/*
 * Holds one cloud print job's fields as a plain serializable bean of getters and setters, so one
 * object can carry them from the agent's job list into the server's claim call.
 */
package com.valvizo.connector.client.zcoreprint.data;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One pending job of the cloud print service's job list, as the agent fetched it; it also travels
 * to the server when the printed job is claimed for its user.
 */
public class ZprintJobInfo implements Serializable {

    /**
     * Fixed explicitly so that the serialized form does not depend on an ID computed from the
     * class's members, which would change whenever a member is added or removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 unless set; the claim made by user name, file name and pass code never sets it.
     */
    private int jobID;
    private String userName;
    private String fileName;
    private String passCode;
    /**
     * Starts at 1, so an object built without setCopies, as in that claim, counts as one copy.
     */
    private int copies = 1;
    private boolean duplex;
    /**
     * False unless set; the claim by user name, file name and pass code sets it to true.
     */
    private boolean color;
    private String pageRange;
    private int pageCount;
    private String printerVendor;
    private boolean pdfOnly;
    private String deviceID;
    /** When the agent took up the job; the cleanup gives an untagged job a few minutes from here. */
    private final Timestamp createdDate = new Timestamp(System.currentTimeMillis());

    public int getJobID() {
        return jobID;
    }

    public void setJobID(int jobID) {
        this.jobID = jobID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    public boolean isColor() {
        return color;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public String getPageRange() {
        return pageRange;
    }

    public void setPageRange(String pageRange) {
        this.pageRange = pageRange;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getPrinterVendor() {
        return printerVendor;
    }

    public void setPrinterVendor(String printerVendor) {
        this.printerVendor = printerVendor;
    }

    public void setPdfOnly(boolean pdfOnly) {
        this.pdfOnly = pdfOnly;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public Timestamp getCreatedDate() {
        return createdDate;
    }
}
