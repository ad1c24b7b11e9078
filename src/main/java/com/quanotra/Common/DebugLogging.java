package com.quanotra.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug log of the navigation core: each message goes to every log console added.
 */
public final class DebugLogging {

    private static final List<LogConsole> sConsoles = new ArrayList<LogConsole>();

    private DebugLogging() {
    }

    public static synchronized void addLogConsole(LogConsole console) {
        sConsoles.add(console);
    }

    public static void log(int level, String tag, String message) {
        LogConsole[] consoles;
        synchronized (DebugLogging.class) {
            consoles = sConsoles.toArray(new LogConsole[0]);
        }
        for (LogConsole console : consoles) {
            console.log(level, tag, message);
        }
    }
}
