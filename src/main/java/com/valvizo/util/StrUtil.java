package com.valvizo.util;

/**
 * String utilities used throughout the server and the agent.
 */
public final class StrUtil {

    /**
     * Characters that makeRegExSafe escapes; the backslash itself is one of them.
     */
    private static final String REGEX_SPECIAL_CHARS = "\\[](){}.*+?^$|";

    /**
     * @return true when the string is null, empty or only whitespace (clients sometimes send blanks).
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Escapes every regular expression metacharacter, so the result matches the text literally,
     * e.g. "${GTX}" becomes "\$\{GTX\}".
     */
    public static String makeRegExSafe(String str) {
        // Twice the length leaves room for escaping every character.
        StringBuilder sb = new StringBuilder(str.length() * 2);
        for (char c : str.toCharArray()) {
            if (REGEX_SPECIAL_CHARS.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
