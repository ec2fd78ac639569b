package com.valvizo.table;

/** Names of the PriceSheet table and its columns. */
public final class PriceSheetTable {
    public static final String Table = "PriceSheet";

    /**
     * PriceSheetEntry rows refer to their sheet by this column name.
     */
    public static final String PriceSheetKey = "PriceSheetKey";
}
