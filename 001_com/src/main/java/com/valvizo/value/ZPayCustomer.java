package com.valvizo.value;

/**
 * A NetZcorePay customer.
 */
public class ZPayCustomer extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private String password;

	/** The REST password, RC4-encoded with the Sm7 key (gtx.sm7.encryption.key) as ValviZoUser passwords. */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Two ZPayCustomer objects are equal when they stand for the same row.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof ZPayCustomer && ((ZPayCustomer) other).getKey() == getKey();
	}

	@Override
	public int hashCode() {
		return getKey();
	}
}
