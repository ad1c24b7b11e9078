/*
 * Static assertion checks that each send a failure through fail(String). Enabled (sEnabled starts
 * true), it throws the AssertionError; disabled, it logs the error through Logger and lets the
 * caller carry on.
 */
package com.quanotra.SmartEco.Util;

/**
 * The SDK's assertions. Enabled, a failed assertion throws {@link AssertionError}; disabled (as a
 * release build sets it), it is only logged and the program carries on.
 */
public final class Assert {

    private static final String LOG_TAG = "Assert";

    /**
     * Volatile, so a setEnabled call on one thread is seen by checks running on any other thread.
     */
    private static volatile boolean sEnabled = true;

    private Assert() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void fail() {
        fail("Assertion failed");
    }

    public static void fail(String message) {
        // Built before the branch so that, when disabled, the logged entry still carries the stack
        // trace of the failing check.
        AssertionError error = new AssertionError(message);
        if (sEnabled) {
            throw error;
        }
        Logger.e(LOG_TAG, message, error);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail("Expected true");
        }
    }

    public static void assertFalse(boolean condition) {
        if (condition) {
            fail("Expected false");
        }
    }

    public static void assertNull(Object object) {
        if (object != null) {
            fail("Expected null: " + object);
        }
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            fail("Expected not null");
        }
    }

    public static void assertEquals(long expected, long actual) {
        if (expected != actual) {
            fail("Expected " + expected + " but was " + actual);
        }
    }

    public static void assertEquals(Object expected, Object actual) {
        // Two nulls count as equal; a null expected with a non-null actual fails without calling
        // equals.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            fail("Expected " + expected + " but was " + actual);
        }
    }
}
