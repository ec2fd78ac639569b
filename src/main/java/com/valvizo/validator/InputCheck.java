package com.valvizo.validator;

import java.time.YearMonth;
import java.util.regex.Pattern;

/**
 * Checks of single input values from forms: filled fields, decimal amounts, and credit card
 * number, security code, expiry and card holder telephone.
 */
public final class InputCheck {
    /** A plain decimal number: digits with at most one decimal point, optionally signed. */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private InputCheck() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isFloat(String value) {
        // Trimmed, so " 1.5 " passes; "1e3" and "NaN" fail although Float.parseFloat would accept
        // them.
        return value != null && DECIMAL.matcher(value.trim()).matches();
    }

    public static boolean isFloatGreaterThanZero(String value) {
        return isFloatGreaterThan(value, 0f);
    }

    public static boolean isFloatGreaterThan(String value, float limit) {
        // Compared as float, so "0.0000001" counts as greater than 0.
        return isFloat(value) && Float.parseFloat(value.trim()) > limit;
    }

    public static boolean isFloatLessThan(String value, float limit) {
        return isFloat(value) && Float.parseFloat(value.trim()) < limit;
    }

    /** A decimal number with no more than the given number of digits after the point. */
    public static boolean isFloatWithinDecimals(String value, int decimals) {
        if (!isFloat(value)) {
            return false;
        }
        String trimmed = value.trim();
        int point = trimmed.indexOf('.');
        // Counts characters after the point: "1.234" has 3; "5." has 0 and passes with decimals 0.
        return point < 0 || trimmed.length() - point - 1 <= decimals;
    }

    /** 13 to 19 digits (spaces and dashes allowed between) that pass the Luhn check. */
    public static boolean isValidCardNumber(String cardNumber) {
        String digits = cardDigits(cardNumber);
        // Only the length is checked here, not the brand's prefix.
        if (digits == null || digits.length() < 13 || digits.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // Luhn: every second digit from the right is doubled, less 9 when above 9; 79927398713
            // sums to 70 and passes.
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Four digits for American Express cards (numbers starting 34 or 37), three for the others. */
    public static boolean isValidCardCode(String cardNumber, String cardCode) {
        // Digits only; whitespace around the code is ignored.
        if (cardCode == null || !DIGITS.matcher(cardCode.trim()).matches()) {
            return false;
        }
        String digits = cardDigits(cardNumber);
        // An unreadable card number counts as not American Express, so three digits are expected.
        boolean amex = digits != null && (digits.startsWith("34") || digits.startsWith("37"));
        return cardCode.trim().length() == (amex ? 4 : 3);
    }

    /** A month 1-12 of a year (two or four digits) that is this month or later. */
    public static boolean isValidCardExpiration(int month, int year) {
        if (month < 1 || month > 12 || year < 0) {
            return false;
        }
        // Years below 100 are taken as 20xx: 7 becomes 2007, 27 becomes 2027; from 100 on, the
        // year is used as given.
        int fullYear = year < 100 ? 2000 + year : year;
        // A card passes through its whole expiry month; "now" is the current month in the default
        // time zone.
        return !YearMonth.of(fullYear, month).isBefore(YearMonth.now());
    }

    /**
     * A telephone number with its area code: 10 to 15 digits, which spaces, dots, dashes, brackets
     * and a leading + may separate.
     */
    public static boolean isValidTelephone(String telephone, String country) {
        if (telephone == null) {
            return false;
        }
        // Removes one leading + and every space, dot, bracket and dash: "+1 (555) 010-0199" leaves
        // 11 digits.
        String digits = telephone.trim().replaceAll("^\\+|[\\s.()-]", "");
        return DIGITS.matcher(digits).matches() && digits.length() >= 10 && digits.length() <= 15;
    }

    private static String cardDigits(String cardNumber) {
        if (cardNumber == null) {
            return null;
        }
        // Whitespace and dashes are removed anywhere; any other non-digit makes the number
        // unreadable (null).
        String digits = cardNumber.replaceAll("[\\s-]", "");
        return DIGITS.matcher(digits).matches() ? digits : null;
    }
}
