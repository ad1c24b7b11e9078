package com.quanotra.SmartEco.LocalDataPoint.Data;

/**
 * Data whose values are found by key.
 */
public interface IDataWrapper {

    /** The key's value, or null without one. */
    String getValueForKey(String key);
}
