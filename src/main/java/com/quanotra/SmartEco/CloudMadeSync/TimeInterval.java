/*
 * Pairs a duration with its unit and converts it to nanoseconds when asked, for System.nanoTime
 * arithmetic.
 */
package com.quanotra.SmartEco.CloudMadeSync;

import java.util.concurrent.TimeUnit;

/** A length of time in a unit. */
public final class TimeInterval {

    private final long mDuration;
    private final TimeUnit mUnit;

    public TimeInterval(long duration, TimeUnit unit) {
        mDuration = duration;
        mUnit = unit;
    }

    /**
     * TimeUnit.toNanos saturates at Long.MAX_VALUE instead of overflowing.
     */
    long toNanos() {
        return mUnit.toNanos(mDuration);
    }
}
