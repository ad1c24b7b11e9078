package com.quanotra.Common;

/**
 * An object shared by reference counting: its creator holds the first reference, each retain()
 * adds one, each release() gives one back.
 */
public interface ReferenceCountable {

    void retain();

    void release();

    /** Writes the current count to the log. */
    void logRefCount();
}
