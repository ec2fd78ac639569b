/*
 * Holds the card details and billing address that a user enters. Each field is filled in through
 * its own setter. The only value that can be read back is the masked number, so this class never
 * returns the full number or the security code.
 */
package com.valvizo.extended;

import com.valvizo.types.CreditCardType;

/**
 * A credit card with its holder, as a user enters it to pay a deposit.
 */
public class CreditCard {
    private String cardNumber;
    private CreditCardType cardType;
    private String firstName;
    private String lastName;
    private int expireMonth;
    private int expireYear;
    private String securityCode;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String telephone;

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(CreditCardType cardType) {
        this.cardType = cardType;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setExpireMonth(int expireMonth) {
        this.expireMonth = expireMonth;
    }

    public void setExpireYear(int expireYear) {
        this.expireYear = expireYear;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /**
     * The card number with every digit but the last four shown as '*', e.g. "************1111".
     */
    public String getCardNumberMasked() {
        // A card with no number set gives null, not an empty or masked string.
        if (cardNumber == null) {
            return null;
        }
        // At most the last four characters stay visible. A number of four characters or fewer
        // gives 0, so it comes back unmasked: "1234" stays "1234".
        int shown = Math.max(cardNumber.length() - 4, 0);
        // Only digits before the cut become '*', so spaces and dashes stay in place. For example,
        // "4111 1111 1111 1111" has length 19, so shown is 15 and the result is "**** **** ****
        // 1111".
        return cardNumber.substring(0, shown).replaceAll("\\d", "*") + cardNumber.substring(shown);
    }
}
