package com.melvera.SmartGPS.Util;

import com.crashlytics.android.Crashlytics;
import com.quanotra.Common.LogConsole;

/**
 * Log console that sends the navigation core's debug log to Crashlytics (release builds).
 */
public final class CrashlyticsLogger extends LogConsole {

    private static final CrashlyticsLogger sInstance = new CrashlyticsLogger();

    private CrashlyticsLogger() {
    }

    public static CrashlyticsLogger getInstance() {
        return sInstance;
    }

    @Override
    public void log(int level, String tag, String message) {
        Crashlytics.log(level, tag, message);
    }
}
