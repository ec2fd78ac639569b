/*
 * Checks and prepares a credit card deposit for a logged-in user. validate checks the card fields
 * only when card details are collected on this site. It then checks the deposit amount, the purse,
 * the terms agreement and the active gateway's minimum and maximum. execute builds a
 * CreditCardDeposit from the request, the user's token and the client settings, and adds the
 * gateway fee. It then either starts a transaction and renders a form that posts to the gateway's
 * remote URL, or stores the deposit in the session and renders a confirmation page.
 */
package com.valvizo.webaction.user;

import com.valvizo.cache.CacheManager;
import com.valvizo.creditcard.CreditCardManager;
import com.valvizo.creditcard.CreditCardTransactionManager;
import com.valvizo.creditcard.gateway.ICreditCardPaymentGateway;
import com.valvizo.databean.ClientSettingsDataBean;
import com.valvizo.dispatch.Dispatchable;
import com.valvizo.dispatch.data.WebRequestData;
import com.valvizo.dispatch.view.WebView;
import com.valvizo.extended.CreditCard;
import com.valvizo.extended.CreditCardDeposit;
import com.valvizo.extended.Price;
import com.valvizo.extended.PurseBalance;
import com.valvizo.types.CreditCardGatewayType;
import com.valvizo.types.CreditCardType;
import com.valvizo.validator.InputCheck;
import com.valvizo.validator.Validator;
import com.valvizo.value.ClientSettings;
import com.valvizo.value.CreditCardGateway;
import com.valvizo.value.CreditCardTran;

public class UserCreditCardConfirmAction extends UserBaseAction {
    
    /**
     * These are the names of request parameters and attributes. CREDIT_CARD_DEPOSIT_KEY names the
     * session attribute holding the pending deposit. POST_URL and POST_PARAMETERS name the request
     * attributes for the remote post view.
     */
    public static final String ADD_VALUE = "add_value";
    public static final String CREDIT_CARD_DEPOSIT_KEY = "creditCardDepositKey";
    public static final String POST_URL = "postUrl";
    public static final String POST_PARAMETERS = "postParameter";

    public static final String PURSE_KEY = "purseKey";
    public static final String DEPOSIT_VALUE_KEY = "depositValue";

    public static final String CARD_TYPE_KEY = "cardType";
    public static final String CARD_NUMBER_KEY = "cardNumber";
    public static final String CARD_FIRST_NAME_KEY = "cardFirstName";
    public static final String CARD_LAST_NAME_KEY = "cardLastName";
    public static final String CARD_EXPIRY_MONTH_KEY = "cardExpiryMonth";
    public static final String CARD_EXPIRY_YEAR_KEY = "cardExpiryYear";

    public static final String CARD_ADDRESS_1_KEY = "address1";
    public static final String CARD_ADDRESS_2_KEY = "address2";
    public static final String CARD_STATE_KEY = "cardState";
    public static final String CARD_CITY_KEY = "cardCity";
    public static final String CARD_ZIP_KEY = "cardZip";
    public static final String CARD_COUNTRY_KEY = "cardCountry";
    public static final String CARD_TELEPHONE_KEY = "telephone";

    public static final String CARD_ID_NUMBER = "cardIdNumber";
    
    public static final String AGREEMENT_KEY = "agreement";
    
    /**
     * Cached result of isLocalCreditCardInfoCollection, where null means not yet computed. execute
     * reads the field directly, only after it has called that method.
     */
    private Boolean localCreditCardInfoCollection = null;

    @Override
    public boolean authorize() {
        // Only requires an existing login; unlike the add-value action, it never signs a user in.
        return getWebContext().getLoggedInUserToken() != null;
    }

    @Override
    public boolean validate() {
        WebRequestData webRequestData = getWebRequestData();
        Validator validator = new Validator();

        // Card fields are checked only when this site collects them; with remote collection, none
        // of these checks run.
        if (isLocalCreditCardInfoCollection()) {
            validator.check(InputCheck.isValidCardNumber(getWebRequestData().getParameter(CARD_NUMBER_KEY)), "Card Number", " is not a valid card number.");
            validator.check(InputCheck.isNotEmpty(webRequestData.getParameter(CARD_FIRST_NAME_KEY)), "Card Holder First Name", " must be specified.");
            validator.check(InputCheck.isNotEmpty(webRequestData.getParameter(CARD_LAST_NAME_KEY)), "Card Holder Last Name", " must be specified.");
            validator.check(InputCheck.isNotEmpty(webRequestData.getParameter(CARD_ADDRESS_1_KEY)), "Card Holder Address", " must be specified.");
            validator.check(InputCheck.isNotEmpty(webRequestData.getParameter(CARD_CITY_KEY)), "Card Holder City", " must be specified.");
            validator.check(InputCheck.isNotEmpty(webRequestData.getParameter(CARD_STATE_KEY)), "Card Holder State", " must be specified.");
            validator.check(InputCheck.isNotEmpty(webRequestData.getParameter(CARD_ZIP_KEY)), "Card Holder Zip Code", " must be specified.");
            ICreditCardPaymentGateway paymentGateway = new CreditCardManager().getActiveCreditCardGatewaySilently();
            // The telephone number is required only for the OfficialPaymentsGateway type, and it
            // is checked against the country parameter.
            if (paymentGateway != null && paymentGateway.getGatewayType().equals(CreditCardGatewayType.OfficialPaymentsGateway)) {
                validator.check(InputCheck.isValidTelephone(webRequestData.getParameter(CARD_TELEPHONE_KEY), getWebRequestData().getParameter(CARD_COUNTRY_KEY)), "Card Holder Telephone Number", " must be specified and include area code.");
            }
            validator.check(InputCheck.isValidCardCode(getWebRequestData().getParameter(CARD_NUMBER_KEY), getWebRequestData().getParameter(CARD_ID_NUMBER)), "Card Security Code", " is not a valid card security code.");
            // Integer.parseInt runs before the validator gets a result, so a missing or
            // non-numeric expiry month or year throws NumberFormatException instead of adding a
            // message.
            validator.check(InputCheck.isValidCardExpiration(Integer.parseInt(getWebRequestData().getParameter(CARD_EXPIRY_MONTH_KEY)), Integer.parseInt(getWebRequestData().getParameter(CARD_EXPIRY_YEAR_KEY))), "Card Expiration", " must be a date greater than or equal to current date.");
        }

        // The amount checks below run on every request, whatever the collection mode.
        validator.check(InputCheck.isNotEmpty(getWebRequestData().getParameter(DEPOSIT_VALUE_KEY)) && InputCheck.isFloatGreaterThanZero(webRequestData.getParameter(DEPOSIT_VALUE_KEY)), "Deposit Amount", " must be a positive amount greater than zero.");
        
        // The agreement parameter must be present only when the active gateway has a user
        // agreement URL other than NONE.
        if (isUserAgreementCheckRequired()) {
            validator.check(getWebRequestData().hasParameter(AGREEMENT_KEY), "You must accept the terms and conditions to continue.");
        }

        validator.check(InputCheck.isNotEmpty(getWebRequestData().getParameter(PURSE_KEY)), "Purse Key not found!");
        validator.check(InputCheck.isFloat(getWebRequestData().getParameter(DEPOSIT_VALUE_KEY)), "A deposit amount must be given.");
        validator.check(InputCheck.isFloatWithinDecimals(getWebRequestData().getParameter(DEPOSIT_VALUE_KEY), 2), "You can only specify up to two decimal places.");

        // The minimum and maximum come from the cached active gateway. For example, with a 5.00
        // minimum, a deposit of 4.99 fails the first check.
        CreditCardGateway activeGateway = CacheManager.getCreditCardGatewayCache().getActiveGateway();
        validator.check(!InputCheck.isFloatLessThan(getWebRequestData().getParameter(DEPOSIT_VALUE_KEY), activeGateway.getMinimumDepositAmount().toFloat()), "You must deposit at least: " + activeGateway.getMinimumDepositAmount().formatCurrency());
        validator.check(!InputCheck.isFloatGreaterThan(getWebRequestData().getParameter(DEPOSIT_VALUE_KEY), activeGateway.getMaximumDepositAmount().toFloat()), "You may not deposit more: " + activeGateway.getMaximumDepositAmount().formatCurrency());
        
        return checkValidator(validator);
    }
    
    /**
     * Copies the card fields from the request into a new CreditCard; execute calls it only in
     * local collection mode. The card type and expiry parameters go through Integer.parseInt, so a
     * missing or non-numeric value throws NumberFormatException. The card type is not among the
     * fields that validate checks.
     */
    private CreditCard getCreditCardInformation() {
        CreditCard creditCard = new CreditCard();
        creditCard.setCardNumber(getWebRequestData().getParameter(CARD_NUMBER_KEY));
        creditCard.setCardType(CreditCardType.getTypeByKey(Integer.parseInt(getWebRequestData().getParameter(CARD_TYPE_KEY))));
        creditCard.setFirstName(getWebRequestData().getParameter(CARD_FIRST_NAME_KEY));
        creditCard.setLastName(getWebRequestData().getParameter(CARD_LAST_NAME_KEY));
        creditCard.setExpireMonth(Integer.parseInt(getWebRequestData().getParameter(CARD_EXPIRY_MONTH_KEY)));
        creditCard.setExpireYear(Integer.parseInt(getWebRequestData().getParameter(CARD_EXPIRY_YEAR_KEY)));
        creditCard.setSecurityCode(getWebRequestData().getParameter(CARD_ID_NUMBER));
        creditCard.setAddress1(getWebRequestData().getParameter(CARD_ADDRESS_1_KEY));
        creditCard.setAddress2(getWebRequestData().getParameter(CARD_ADDRESS_2_KEY));
        creditCard.setCity(getWebRequestData().getParameter(CARD_CITY_KEY));
        creditCard.setState(getWebRequestData().getParameter(CARD_STATE_KEY));
        creditCard.setZip(getWebRequestData().getParameter(CARD_ZIP_KEY));
        creditCard.setCountry(getWebRequestData().getParameter(CARD_COUNTRY_KEY));
        creditCard.setTelephone(getWebRequestData().getParameter(CARD_TELEPHONE_KEY));
        return creditCard;
    }
    
    /**
     * Computed on first call and cached in the field. The result is true when no gateway is active
     * or when the active gateway does not report remote collection. It is false only for an active
     * gateway with remote collection.
     */
    private boolean isLocalCreditCardInfoCollection() {
        if (localCreditCardInfoCollection == null) {
            boolean localCreditCardInfoCollection = true;
            ICreditCardPaymentGateway paymentGateway = new CreditCardManager().getActiveCreditCardGatewaySilently();
            if (paymentGateway != null && paymentGateway.isRemoteInfoCollection()) {
                localCreditCardInfoCollection = false;
            }
            this.localCreditCardInfoCollection = localCreditCardInfoCollection;
        }
        return localCreditCardInfoCollection;
    }
    
    private boolean isUserAgreementCheckRequired() {
        // A null URL, or NONE in any case such as "none", means no agreement is required.
        CreditCardGateway activeGateway = CacheManager.getCreditCardGatewayCache().getActiveGateway();
        return activeGateway.getUserAgreementURL() != null && !activeGateway.getUserAgreementURL().equalsIgnoreCase("NONE");
    }

    private boolean isRemotePostRequired() {
        // True only when a gateway is active and that gateway asks for a post to its remote
        // collection page.
        ICreditCardPaymentGateway paymentGateway = new CreditCardManager().getActiveCreditCardGatewaySilently();
        if (paymentGateway != null && paymentGateway.isPostForRemoteCollection()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Dispatchable execute() {
        WebRequestData webRequestData = getWebRequestData();
        Dispatchable result = null;

        // validate has only checked that the purse key is non-empty, so a non-numeric value throws
        // NumberFormatException here.
        int selectedPurseKey = Integer.parseInt(getWebRequestData().getParameter(PURSE_KEY));
        
        CreditCard creditCard = null;
        // This call also fills the cached flag that is put on the request further down. With
        // remote collection, the deposit carries a null card.
        if (isLocalCreditCardInfoCollection()) {
            creditCard = getCreditCardInformation();
        }
        
        CreditCardDeposit creditCardDeposit = new CreditCardDeposit();
        creditCardDeposit.setCreditCard(creditCard);
        // The deposit belongs to the logged-in account and records the client's IP address from
        // the HTTP request.
        creditCardDeposit.setAccountKey(getWebContext().getLoggedInUserToken().getValviZoUser().getKey());
        creditCardDeposit.setClientIP(getWebContext().getHttpRequest().getRemoteAddr());
        
        ClientSettings clientSettings = this.loadClientSettings();
        // When the ClientLocationID cookie, which the add-value action sets, maps to settings,
        // those settings replace the default ones. A failed or empty lookup keeps the defaults.
        if (getWebRequestData().hasCookie("ClientLocationID")) {
            try {
                ClientSettings locationSettings = new ClientSettingsDataBean().getClientSettingsByLocationId(getWebRequestData().getCookie("ClientLocationID").getValue());
                if (locationSettings != null) {
                    clientSettings = locationSettings;
                }
            } catch (Exception e) {
                // Leave client settings at default
            }
        }
        
        creditCardDeposit.setPaySourceKey(clientSettings.getKey());
        creditCardDeposit.setPayPointKey(clientSettings.getPayPointKey());
        
        creditCardDeposit.setPurseKey(selectedPurseKey);
        
        CreditCardGateway gateway = CacheManager.getCreditCardGatewayCache().getActiveGateway();
        // The deposit amount is parsed as a float, and the fee comes from the active gateway. The
        // charge is the deposit plus the fee: a 10.00 deposit with a 0.50 fee gives a 10.50 total.
        Price depositValue = new Price(Float.parseFloat(getWebRequestData().getParameter(DEPOSIT_VALUE_KEY)));
        creditCardDeposit.setAmount(depositValue);

        Price feeAmount = CreditCardTransactionManager.calculateUserFee(depositValue, gateway);
        creditCardDeposit.setAmountFee(feeAmount);
        
        Price totalCharge = depositValue.add(feeAmount);
        creditCardDeposit.setTotalAmount(totalCharge);

        // The balance of the chosen purse, taken from the logged-in token, is passed to whichever
        // view is rendered.
        PurseBalance selectedPurseBalance = getWebContext().getLoggedInUserToken().getPurseBalances().getPurseBalanceByKey(selectedPurseKey);


        // In remote post mode, a transaction is started before the view is built, because the
        // gateway produces its post URL and parameters from that transaction.
        if (isRemotePostRequired()) {
            try {
                CreditCardManager creditCardManager = new CreditCardManager();
                ICreditCardPaymentGateway paymentGateway = creditCardManager.getActiveCreditCardGatewayRequired();
                CreditCardTran transaction = new CreditCardTransactionManager().startTransaction(creditCardDeposit, paymentGateway);
                webRequestData.setAttribute("selectedPurseBalance", selectedPurseBalance);
                webRequestData.setAttribute("totalCharge", new Price(totalCharge));
                webRequestData.setAttribute(POST_URL, paymentGateway.getRemoteCollectionUrl(transaction, webRequestData.getRequest()));
                webRequestData.setAttribute(POST_PARAMETERS, paymentGateway.getPostParameters(transaction, webRequestData.getRequest()));
                result = WebView.userCreditCardPost;
            } catch (Exception ex) {
                // Any failure while starting the transaction or building the post data returns the
                // user to the add-value page with an error message.
                this.getActionMessage().addToNegativeContent("Error processing deposit.", ex);
                result = getDispatchable(UserAddValueAction.class);
            }
        } else {
            // Otherwise, the whole deposit is kept in the session under CREDIT_CARD_DEPOSIT_KEY so
            // it outlives this request. Only the masked card number is placed on the page.
            getWebContext().getSession().setSessionAttribute(CREDIT_CARD_DEPOSIT_KEY, creditCardDeposit);
            if (creditCard != null) {
                webRequestData.setAttribute("maskedCardNumber", creditCard.getCardNumberMasked());
            }
            webRequestData.setAttribute("selectedPurseBalance", selectedPurseBalance);
            webRequestData.setAttribute("totalCharge", new Price(totalCharge));
            webRequestData.setAttribute("localCreditCardInfoCollection", localCreditCardInfoCollection);
            result = WebView.userCreditCardConfirm;
        }
        
        return result;
    }

}
