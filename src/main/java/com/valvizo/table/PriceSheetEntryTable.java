package com.valvizo.table;

/**
 * Names of the PriceSheetEntry table and its columns: the price of a page by colour and duplex,
 * or (with a card prefix) the price multiplier for card numbers starting with it.
 */
public final class PriceSheetEntryTable {
    public static final String Table = "PriceSheetEntry";

    public static final String EntryKey = "EntryKey";
    public static final String PriceSheetKey = "PriceSheetKey";
    public static final String Color = "Color";
    public static final String Duplex = "Duplex";
    public static final String PagePrice = "PagePrice";
    /**
     * Set on multiplier rows; rows without it give a page price by Color and Duplex.
     */
    public static final String CardPrefix = "CardPrefix";
    public static final String Multiplier = "Multiplier";
}
