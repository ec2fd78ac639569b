package com.valvizo.table;

/**
 * Names of the ValviZoUser table and its columns; AccountKey is also the Account row's key.
 * Password holds the RC4-encoded password, Active is Y or N.
 */
public final class ValviZoUserTable {
    public static final String Table = "ValviZoUser";

    public static final String AccountKey = "AccountKey";
    public static final String FirstName = "FirstName";
    public static final String LastName = "LastName";
    /**
     * PriceSheetEntry rows with a CardPrefix apply to card numbers that start with that prefix.
     */
    public static final String CardNo = "CardNo";
    public static final String Email = "Email";
    public static final String Password = "Password";
    public static final String Active = "Active";
}
