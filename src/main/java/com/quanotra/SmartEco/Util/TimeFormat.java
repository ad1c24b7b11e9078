package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times of day as the user's clock shows them (12 or 24 hours).
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** The hours and minutes of a time in milliseconds since 1970: "14:05", or "2:05" on a 12-hour clock. */
    public static String stringForETAValue(Context context, long time) {
        return format(DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm", time);
    }

    /** "AM" or "PM" on a 12-hour clock, else "". */
    public static String stringForAmPm(Context context, long time) {
        return DateFormat.is24HourFormat(context) ? "" : format("a", time);
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
