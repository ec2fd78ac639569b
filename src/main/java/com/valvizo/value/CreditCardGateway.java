package com.valvizo.value;

import com.valvizo.extended.Price;

/**
 * The settings of a credit card payment gateway: the class that talks to it, the deposit limits,
 * the user agreement and the fee a user pays per deposit (a fixed amount plus a percentage).
 */
public class CreditCardGateway extends DataTransferObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The limits and the fee amount are held as the Price objects passed to their setters; null
	 * until set.
	 */
	private Price minimumDepositAmount;
	private Price maximumDepositAmount;
	private String userAgreementURL;
	private String gatewayClassName;
	private Price userFeeAmount;
	/**
	 * The percentage part of the fee: a fixed 0.50 plus 2.5 percent of a 40.00 deposit makes a fee
	 * of 1.50.
	 */
	private float userFeePercent;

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

	/** The class implementing ICreditCardPaymentGateway for this gateway. */
	public String getGatewayClassName() {
		return gatewayClassName;
	}

	public void setGatewayClassName(String gatewayClassName) {
		this.gatewayClassName = gatewayClassName;
	}

	public Price getUserFeeAmount() {
		return userFeeAmount;
	}

	public void setUserFeeAmount(Price userFeeAmount) {
		this.userFeeAmount = userFeeAmount;
	}

	public float getUserFeePercent() {
		return userFeePercent;
	}

	public void setUserFeePercent(float userFeePercent) {
		this.userFeePercent = userFeePercent;
	}
}
