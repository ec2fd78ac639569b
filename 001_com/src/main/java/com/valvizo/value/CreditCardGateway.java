package com.valvizo.value;

import com.valvizo.extended.Price;

/**
 * The settings of a credit card payment gateway.
 */
public class CreditCardGateway extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	private Price minimumDepositAmount;
	private Price maximumDepositAmount;
	private String userAgreementURL;

	public Price getMinimumDepositAmount() {
		return minimumDepositAmount;
	}

	public void setMinimumDepositAmount(Price minimumDepositAmount) {
		this.minimumDepositAmount = minimumDepositAmount;
	}

	public Price getMaximumDepositAmount() {
		return maximumDepositAmount;
	}

	public void setMaximumDepositAmount(Price maximumDepositAmount) {
		this.maximumDepositAmount = maximumDepositAmount;
	}

	public String getUserAgreementURL() {
		return userAgreementURL;
	}

	public void setUserAgreementURL(String userAgreementURL) {
		this.userAgreementURL = userAgreementURL;
	}
}
