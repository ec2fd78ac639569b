/*
 * Carries one message in one language: a default text, a custom text and a flag for which of them
 * applies, with its group, type, line length, description and code. Values are only stored;
 * nothing here chooses between defaultMessage and customMessage, so a reader must consult
 * getUseCustom to pick the text.
 */
package com.valvizo.value;

/**
 * A communication message text in one language, as the NetZcom v4 service lists it to devices.
 */
public class CommMessage extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private int messageID;
	private int language;
	private String defaultMessage;
	private String customMessage;
	/**
	 * The name is spelled as it stands, and the getter and setter use the same spelling, so the
	 * bean property is messageLineLenght.
	 */
	private int messageLineLenght;
	/**
	 * Read through getUseCustom rather than isUseCustom; JavaBeans accepts a get prefix for a
	 * boolean property too.
	 */
	private boolean useCustom;
	private int msgGroup;
	private int msgType;
	private String dscr;
	/**
	 * Held as a double, while the other numbers here are ints.
	 */
	private double code;

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	public void setDefaultMessage(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	public String getCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

	public int getMessageLineLenght() {
		return messageLineLenght;
	}

	public void setMessageLineLenght(int messageLineLenght) {
		this.messageLineLenght = messageLineLenght;
	}

	public boolean getUseCustom() {
		return useCustom;
	}

	public void setUseCustom(boolean useCustom) {
		this.useCustom = useCustom;
	}

	public int getMsgGroup() {
		return msgGroup;
	}

	public void setMsgGroup(int msgGroup) {
		this.msgGroup = msgGroup;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getDscr() {
		return dscr;
	}

	public void setDscr(String dscr) {
		this.dscr = dscr;
	}

	public double getCode() {
		return code;
	}

	public void setCode(double code) {
		this.code = code;
	}
}
