package com.valvizo.value;

import com.valvizo.types.CreditCardProcessStatus;

/**
 * A credit card transaction. A row that is not persistent is stored as a new row; a modified one
 * is written back.
 */
public class CreditCardTran extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private CreditCardProcessStatus processStatus;
	private boolean modified;
	private boolean persistent;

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
