package com.valvizo.exception;

/**
 * Thrown by the data layer when reading or writing the database fails. It is an
 * {@link AppException}, so methods declaring AppException pass it on unchanged.
 */
public class DataAccessException extends AppException {
    /**
     * Fixed so the serialized form stays stable, just as in AppException.
     */
    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    /** Wraps the failure (typically an SQLException) that the data layer met. */
    public DataAccessException(String message, Throwable cause) {
        // The cause remains available through getCause and is printed with the stack trace.
        super(message, cause);
    }
}
