package com.quanotra.SmartEco.EngineManager;

/**
 * Thrown by {@link EngineManager} when the engine could not be built, or is not there for the
 * call made.
 */
public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }

    public EngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
