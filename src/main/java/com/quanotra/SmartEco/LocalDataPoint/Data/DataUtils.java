package com.quanotra.SmartEco.LocalDataPoint.Data;

/**
 * Reads the values of data.
 */
public final class DataUtils {

    private DataUtils() {
    }

    /** The key's value, or null when it has none or an empty one. */
    public static String getString(IDataWrapper data, String key) {
        String value = data.getValueForKey(key);
        return (value == null || value.isEmpty()) ? null : value;
    }
}
