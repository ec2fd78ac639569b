package com.valvizo.value;

import com.valvizo.security.crypto.RC4;
import com.valvizo.system.SystemProperties;
import com.valvizo.util.StrUtil;

/**
 * A NetZcorePay customer.
 */
public class ZPayCustomer extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * isPassword compares this against the RC4 encoding of a plain password, so it must hold the
	 * encoded form.
	 */
	private String password;

	/** The REST password, RC4-encoded with the Sm7 key (gtx.sm7.encryption.key) as ValviZoUser passwords. */
	public String getPassword() {
		return password;
	}

	/** True when the plain password given is this customer's password; an empty one never is. */
	public boolean isPassword(String plainPassword) {
		return !StrUtil.isEmpty(plainPassword)
				&& RC4.encode(plainPassword, SystemProperties.getInstance().getSm7EncryptionKey()).equals(password);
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
		// Uses the key itself, so objects that are equal under equals always share a hash code.
		return getKey();
	}
}
