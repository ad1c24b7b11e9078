package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's debugging services, which the engine thread
 * registers once it is attached; the stand-in has none to register.
 */
public final class DebugServices {

    private DebugServices() {
    }

    public static void registerSelf() {
    }
}
