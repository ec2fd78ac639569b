package com.valvizo.value;

import com.valvizo.types.CreditCardProcessStatus;

import java.sql.Timestamp;

/**
 * A credit card transaction. A row that is not persistent is stored as a new row; a modified one
 * is written back.
 */
public class CreditCardTran extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int accountKey;
	private double amount;
	private Timestamp created;
	private CreditCardProcessStatus processStatus;
	private boolean modified;
	private boolean persistent;

	public int getAccountKey() {
		return accountKey;
	}

	public void setAccountKey(int accountKey) {
		this.accountKey = accountKey;
	}

	/** The amount charged to the card. */
	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public CreditCardProcessStatus getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(CreditCardProcessStatus processStatus) {
		this.processStatus = processStatus;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
