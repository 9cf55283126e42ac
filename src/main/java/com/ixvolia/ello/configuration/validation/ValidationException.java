package com.ixvolia.ello.configuration.validation;

/**
 * Carries the failing preference name and an error id with the message, so callers can report
 * which value failed and with which error code.
 */
public class ValidationException extends Exception {
    protected String paramName;
    protected int errorId;

    @SuppressWarnings("unused")
    protected ValidationException() {
    }

    /**
     * Constructs a ValidationException with the specified detail message.
     */
    public ValidationException(String message, String paramName, int errorId) {
        super(message);
        this.paramName = paramName;
        this.errorId = errorId;
    }

    /**
     * Constructs a ValidationException with the specified detail message and cause.
     */
    public ValidationException(String message, Throwable cause, String paramName, int errorId) {
        super(message, cause);
        this.paramName = paramName;
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }

}
