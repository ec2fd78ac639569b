package com.valvizo.value;

import com.valvizo.types.MessageIdentifierType;

/**
 * A name that print jobs can be selected by at a pay station: the kind of name (user name,
 * machine name or IP address) and its value.
 */
public class NameSelection extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The type says how to read the value, since the same text could be a user name, machine name
	 * or IP address.
	 */
	private MessageIdentifierType nameType;
	private String nameValue;

	public MessageIdentifierType getNameType() {
		return nameType;
	}

	public void setNameType(MessageIdentifierType nameType) {
		this.nameType = nameType;
	}

	public String getNameValue() {
		return nameValue;
	}

	public void setNameValue(String nameValue) {
		this.nameValue = nameValue;
	}
}
