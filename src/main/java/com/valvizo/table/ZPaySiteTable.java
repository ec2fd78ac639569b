package com.valvizo.table;

/** Names of the ZPaySite table and its columns. */
public final class ZPaySiteTable {
    public static final String Table = "ZPaySite";

    /**
     * ZPayDevice rows refer to their site by this column name.
     */
    public static final String SiteKey = "SiteKey";
    public static final String Name = "Name";
}
