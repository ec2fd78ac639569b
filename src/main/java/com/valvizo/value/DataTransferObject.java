package com.valvizo.value;

import java.io.Serializable;

/**
 * Base of every value that a data bean reads from or writes to one row of its table. The key is
 * the row's primary key: 0 until the row has been stored. A deleted object is removed from its
 * table when it is persisted.
 */
public abstract class DataTransferObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 0 marks a row not yet stored, so no stored row may have key 0.
	 */
	private int key;
	/**
	 * Set this to have the row removed on persisting; the object stays usable afterwards.
	 */
	private boolean deleted;

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
