package com.valvizo.table;

/** Names of the ZPayDevice table (NetZcorePay devices, found by their name) and its columns. */
public final class ZPayDeviceTable {
    public static final String Table = "ZPayDevice";

    public static final String DeviceKey = "DeviceKey";
    public static final String DeviceName = "DeviceName";
    public static final String CustomerKey = "CustomerKey";
    /**
     * SiteKey names the ZPaySite row, and CustomerKey names the ZPayCustomer row.
     */
    public static final String SiteKey = "SiteKey";
    public static final String MobileServiceQueueNo = "MobileServiceQueueNo";
    public static final String Notes = "Notes";
    public static final String PdfOutputOnly = "PdfOutputOnly";
    public static final String PrintVendor = "PrintVendor";
}
