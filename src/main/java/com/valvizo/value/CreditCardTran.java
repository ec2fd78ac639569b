package com.valvizo.value;

import com.valvizo.types.CreditCardProcessStatus;

import java.sql.Timestamp;

/**
 * A credit card transaction of an account's deposit, with the status of its processing.
 */
public class CreditCardTran extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int accountKey;
	/**
	 * Held as a double, so amounts such as 0.10 are not exact and sums may need rounding.
	 */
	private double amount;
	private Timestamp created;
	/**
	 * Started while processing runs, then a final state; stored by its getKey value.
	 */
	private CreditCardProcessStatus processStatus;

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

	/** Not kept: storing decides by the stored row whether to insert or update. */
	public void setModified(boolean modified) {
	}

	/** Not kept: storing decides by the stored row whether to insert or update. */
	public void setPersistent(boolean persistent) {
	}
}
