/*
 * Adds name, card number and e-mail fields to an account; each is a string stored and returned
 * unchanged, with no format check. Because cardNo is text rather than a number, leading zeros are
 * kept, and a prefix can be matched against its first characters.
 */
package com.valvizo.value;

/**
 * A ValviZo user account, with the user's name, card number and e-mail address.
 */
public class ValviZoUser extends Account {
	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String cardNo;
	private String email;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
