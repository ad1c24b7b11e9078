/*
 * A static log that hands each message to every handler in a shared list, which starts with one
 * writing to the Android log. Each level method passes its level to log, which copies the list
 * under the class lock and calls the handlers outside it.
 */
package com.quanotra.SmartEco.Util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's log: each message goes to every installed handler, at first to the Android log.
 */
public final class Logger {

    /** Receives each message, with its Android log level (Log.VERBOSE to Log.ERROR). */
    public interface LoggerHandler {
        void log(int level, String tag, String msg, Throwable tr);
    }

    private static final LoggerHandler DEFAULT_HANDLER = new LoggerHandler() {
        @Override
        public void log(int level, String tag, String msg, Throwable tr) {
            // Log.println takes no throwable, so the stack trace is added after a newline in the
            // message.
            Log.println(level, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        }
    };

    private static final List<LoggerHandler> sHandlers = new ArrayList<LoggerHandler>();

    static {
        sHandlers.add(DEFAULT_HANDLER);
    }

    private Logger() {
    }

    public static synchronized void addHandler(LoggerHandler handler) {
        sHandlers.add(handler);
    }

    public static synchronized void removeDefaultHandler() {
        // Only the built-in handler goes; handlers added through addHandler stay.
        sHandlers.remove(DEFAULT_HANDLER);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        LoggerHandler[] handlers;
        synchronized (Logger.class) {
            // The copy lets handlers run without the lock, so an addHandler call during logging
            // cannot change the list being iterated.
            handlers = sHandlers.toArray(new LoggerHandler[0]);
        }
        for (LoggerHandler handler : handlers) {
            handler.log(level, tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }
}
