package com.valvizo.value;

/**
 * The link of a mobile (cloud) print user name to a ValviZo account; print jobs refer to it by key.
 * The account key is null while the name is linked to no account.
 */
public class MobileUserLink extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private String mobileUsername;
	/**
	 * Integer, so that null can mark a user name linked to no account.
	 */
	private Integer accountKey;

	public String getMobileUsername() {
		return mobileUsername;
	}

	public void setMobileUsername(String mobileUsername) {
		this.mobileUsername = mobileUsername;
	}

	public Integer getAccountKey() {
		return accountKey;
	}

	public void setAccountKey(Integer accountKey) {
		this.accountKey = accountKey;
	}
}
