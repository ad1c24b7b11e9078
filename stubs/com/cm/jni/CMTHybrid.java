package com.cm.jni;

/**
 * Stand-in for CloudMade's hybrid (offline) library for the legacy path, which the app does not
 * take (its hybrid server type is "Online"): loading it does nothing.
 */
public final class CMTHybrid {

    private CMTHybrid() {
    }

    /** Loads the hybrid library's native part. */
    public static final class CMTHybridLoader {

        private CMTHybridLoader() {
        }

        public static void loadLibrary() {
        }
    }
}
