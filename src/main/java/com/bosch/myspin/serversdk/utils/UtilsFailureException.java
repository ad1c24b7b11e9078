package com.bosch.myspin.serversdk.utils;

/**
 * Generic checked exception for failures.
 */
public final class UtilsFailureException extends Exception {

    /**
     * Default constructor for {@link UtilsFailureException}s.
     */
    public UtilsFailureException() {

    }

    /**
     * You can create a {@link UtilsFailureException} by giving an error message.
     * @param message The message explaining the {@link UtilsFailureException}.
     */
    public UtilsFailureException(String message) {
        // getMessage() returns this text. The no-argument constructor leaves the message null.
        super(message);
    }
}
