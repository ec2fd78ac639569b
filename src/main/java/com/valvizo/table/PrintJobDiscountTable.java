package com.valvizo.table;

/** Names of the PrintJobDiscount table and its columns: the price multiplier of a user's print job. */
public final class PrintJobDiscountTable {
    public static final String Table = "PrintJobDiscount";

    /**
     * UserName with JobNo names the job that the multiplier applies to.
     */
    public static final String UserName = "UserName";
    public static final String JobNo = "JobNo";
    public static final String Multiplier = "Multiplier";
}
