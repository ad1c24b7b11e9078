package com.quanotra.SmartEco.UI;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Holds one reference-counted object, or none, and is reference counted itself, so that an
 * {@link ObjectSaver} can keep it, and what it holds, across an activity's recreation. It retains
 * what it is given, releases what it lets go of, and lets go when its own last reference goes.
 */
public class ObjectHolder<T extends ReferenceCountable> implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private T mObject;

    /** Holds the object (retained) in place of the one before (released); null holds none. */
    public synchronized void set(T object) {
        if (object != null) {
            object.retain();
        }
        if (mObject != null) {
            mObject.release();
        }
        mObject = object;
    }

    /** The object held, or null; it is not retained for the caller. */
    public synchronized T getNonRetained() {
        return mObject;
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        if (!mRefCount.release()) {
            set(null);
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
