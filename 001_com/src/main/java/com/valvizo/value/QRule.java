package com.valvizo.value;

/**
 * A queue rule of a print server. Print jobs keep the keys of the rules they matched, and a queue
 * names the rule whose jobs it deletes.
 */
public class QRule extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int printServerKey;
	private String ruleName;

	public int getPrintServerKey() {
		return printServerKey;
	}

	public void setPrintServerKey(int printServerKey) {
		this.printServerKey = printServerKey;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
}
