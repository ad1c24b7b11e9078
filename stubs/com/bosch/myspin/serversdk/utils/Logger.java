package com.bosch.myspin.serversdk.utils;

import android.util.Log;

/**
 * Stand-in for the head-unit SDK's logger (a car head unit is a device, not rebuilt here): writes to the log under the component's name.
 */
public final class Logger {
    private Logger() {
    }

    /** The SDK's parts that log. */
    public enum LogComponent {
        ScreenCapturing
    }

    public static void logDebug(LogComponent component, String message) {
        Log.d(component.name(), message);
    }
}
