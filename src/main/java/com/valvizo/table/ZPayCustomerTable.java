package com.valvizo.table;

/** Names of the ZPayCustomer table and its columns. */
public final class ZPayCustomerTable {
    public static final String Table = "ZPayCustomer";

    /**
     * ZPayDevice rows refer to their customer by this column name.
     */
    public static final String CustomerKey = "CustomerKey";
    public static final String Name = "Name";
    public static final String Password = "Password";
}
