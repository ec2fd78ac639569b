package com.valvizo.value;

/**
 * A NetZcorePay customer.
 */
public class ZPayCustomer extends DataTransferObject {
	private static final long serialVersionUID = 1L;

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
