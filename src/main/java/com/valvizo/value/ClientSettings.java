package com.valvizo.value;

import com.valvizo.types.ClientPrintJobAuthorityType;

/**
 * The account of a web client location, with the pay point it belongs to and how it may show
 * print jobs. Its account ID is the location ID.
 */
public class ClientSettings extends Account {
	private static final long serialVersionUID = 1L;

	/**
	 * Key of the pay point this location belongs to; the int default 0 until set.
	 */
	private int payPointKey;
	/**
	 * Null until set; decides how this location may show print jobs.
	 */
	private ClientPrintJobAuthorityType printJobAuthority;

	public int getPayPointKey() {
		return payPointKey;
	}

	public void setPayPointKey(int payPointKey) {
		this.payPointKey = payPointKey;
	}

	public ClientPrintJobAuthorityType getPrintJobAuthority() {
		return printJobAuthority;
	}

	public void setPrintJobAuthority(ClientPrintJobAuthorityType printJobAuthority) {
		this.printJobAuthority = printJobAuthority;
	}
}
