package com.quanotra.Common;

import android.util.Log;

/**
 * A destination for the debug log that {@link DebugLogging} hands out: this one writes to the
 * Android log; subclasses send the messages elsewhere.
 */
public class LogConsole {

    public LogConsole() {
    }

    /**
     * @param level an Android log level, {@link Log#VERBOSE} to {@link Log#ERROR}
     */
    public void log(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
