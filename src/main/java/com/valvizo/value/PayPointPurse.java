package com.valvizo.value;

/**
 * A purse that a pay point accepts deposits into.
 */
public class PayPointPurse extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * A plain int, so an unset key reads 0.
	 */
	private int purseKey;

	public int getPurseKey() {
		return purseKey;
	}

	public void setPurseKey(int purseKey) {
		this.purseKey = purseKey;
	}
}
