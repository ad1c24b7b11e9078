package com.bosch.myspin.serversdk.utils;

/**
 * Generic checked exception.
 */
public final class UtilsException extends Exception {

    /**
     * Default constructor for {@link UtilsException}s.
     */
    public UtilsException() {

    }

    /**
     * You can create a {@link UtilsException} by giving an error message.
     * @param message The message explaining the {@link UtilsException}.
     */
    public UtilsException(String message) {
        // getMessage() returns this text. The no-argument constructor leaves it null.
        super(message);
    }
}
