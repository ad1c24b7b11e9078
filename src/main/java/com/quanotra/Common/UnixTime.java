/*
 * Wraps a fixed millisecond value with a synchronized reference count. The count starts at 1 for
 * the creator, and retain and release each throw once it has reached 0.
 */
package com.quanotra.Common;

/**
 * A point in time, in milliseconds since 1970-01-01 UTC, shared by reference counting.
 */
public class UnixTime implements ReferenceCountable {

    private final long mMilliseconds;
    /**
     * Once this count drops to 0 it can never rise again, because retain refuses a count of 0.
     */
    private int mRefCount = 1;

    public UnixTime(long milliseconds) {
        mMilliseconds = milliseconds;
    }

    public long getMilliseconds() {
        return mMilliseconds;
    }

    @Override
    public synchronized void retain() {
        if (mRefCount == 0) {
            throw new IllegalStateException("retain after the last release");
        }
        mRefCount++;
    }

    @Override
    public synchronized void release() {
        if (mRefCount == 0) {
            throw new IllegalStateException("release after the last release");
        }
        mRefCount--;
    }

    @Override
    public synchronized void logRefCount() {
        android.util.Log.d("UnixTime", mMilliseconds + " ref count: " + mRefCount);
    }
}
