package com.valvizo.value;

/**
 * A NetZcorePay site.
 */
public class ZPaySite extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Two ZPaySite objects are equal when they stand for the same row.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof ZPaySite && ((ZPaySite) other).getKey() == getKey();
	}

	@Override
	public int hashCode() {
		// Returns the key, so sites that are equal by key share a hash code.
		return getKey();
	}
}
