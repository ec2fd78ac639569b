package com.valvizo.table;

/** Names of the Param table and its columns: one row per section and name. */
public final class ParamTable {
    public static final String Table = "Param";

    /**
     * Section and Name together name one row, and Value holds its setting.
     */
    public static final String Section = "Section";
    public static final String Name = "Name";
    public static final String Value = "Value";
    public static final String Type = "Type";
    public static final String Description = "Description";
}
