package com.valvizo.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the outcome of input checks: each failed check leaves its message for the user.
 */
public class Validator {
    /**
     * Messages in the order the checks ran. getErrors returns this list itself, not a copy.
     */
    private final List<String> errors = new ArrayList<>();

    /** Records the message when the check failed. */
    public void check(boolean passed, String message) {
        if (!passed) {
            errors.add(message);
        }
    }

    /** Records the field's name followed by the message when the check failed. */
    public void check(boolean passed, String fieldName, String message) {
        // Name and message are joined with no separator, so the message must bring its own space.
        check(passed, fieldName + message);
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }
}
