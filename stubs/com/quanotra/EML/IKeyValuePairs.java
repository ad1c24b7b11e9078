package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * Stand-in for the native navigation engine's IKeyValuePairs: keys in the order they were first
 * given, each with one or more values.
 */
public interface IKeyValuePairs extends ReferenceCountable {

    long numberOfKeys();

    String keyForIndex(long index);

    /** The key's value at this index, or null when the key or the index is missing. */
    String valueForKeyAtIndex(String key, long index);

    /** Whether the key has a value. */
    default boolean doesKeyExist(String key) {
        return valueForKeyAtIndex(key, 0) != null;
    }
}
