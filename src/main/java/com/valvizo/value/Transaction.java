/*
 * Records one account transaction. accountKey is an int key, while updateByAccountID is a string
 * ID, so the two refer to accounts in different forms and cannot be compared directly; note is
 * free text.
 */
package com.valvizo.value;

/**
 * A transaction on an account, as kept in the transaction history.
 */
public class Transaction extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int accountKey;
	private String updateByAccountID;
	private String note;

	public int getAccountKey() {
		return accountKey;
	}

	public void setAccountKey(int accountKey) {
		this.accountKey = accountKey;
	}

	public String getUpdateByAccountID() {
		return updateByAccountID;
	}

	public void setUpdateByAccountID(String updateByAccountID) {
		this.updateByAccountID = updateByAccountID;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
