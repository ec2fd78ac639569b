package com.valvizo.exception;

/**
 * Checked exception for a failure in the application's own work, carrying a message meant for
 * the log or the user.
 */
public class AppException extends Exception {
    /**
     * Exceptions are serializable; a fixed id keeps the serialized form stable between builds.
     */
    private static final long serialVersionUID = 1L;

    public AppException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the log shows the underlying failure.
     */
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
