package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting library (a reporting service, not rebuilt here):
 * once started, the messages it is handed go to the Android log.
 */
public final class Crashlytics {

    private static volatile boolean sStarted;

    private Crashlytics() {
    }

    public static void start(Context context) {
        sStarted = true;
    }

    /** Messages before {@link #start} are dropped, as the library has no session yet. */
    public static void log(int priority, String tag, String msg) {
        if (sStarted) {
            Log.println(priority, tag, msg);
        }
    }
}
