package com.quanotra.EML;

import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native navigation engine's MutableKeyValuePairs: key/value pairs that can be
 * added to. The creator holds the first reference.
 */
public class MutableKeyValuePairs implements IKeyValuePairs {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final List<String> mKeys = new ArrayList<String>();
    private final Map<String, List<String>> mValues = new HashMap<String, List<String>>();

    private MutableKeyValuePairs() {
    }

    public static MutableKeyValuePairs create() {
        return new MutableKeyValuePairs();
    }

    /** Adds a value after those the key already has. */
    public void addValueForKey(String value, String key) {
        List<String> values = mValues.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            mValues.put(key, values);
            mKeys.add(key);
        }
        values.add(value);
    }

    @Override
    public long numberOfKeys() {
        return mKeys.size();
    }

    @Override
    public String keyForIndex(long index) {
        return mKeys.get((int) index);
    }

    @Override
    public String valueForKeyAtIndex(String key, long index) {
        List<String> values = mValues.get(key);
        return values == null || index < 0 || index >= values.size() ? null : values.get((int) index);
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        mRefCount.release();
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
