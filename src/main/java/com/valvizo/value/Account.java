package com.valvizo.value;

/**
 * An account: the row of the Account table that users, pay stations and mobile services have,
 * with its account ID.
 */
public class Account extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/** The key given where no account is concerned. */
	public static final int NO_ACCOUNT_KEY = 0;
	/** The key of the administrator's account, the first account stored. */
	public static final int DEFAULT_ADMIN_ACCOUNT_KEY = 1;

	/**
	 * The guest's is "GUEST" (see ValviZoUserManager); for ClientSettings it is the location ID.
	 */
	private String accountID;

	public String getAccountID() {
		return accountID;
	}

	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}
}
