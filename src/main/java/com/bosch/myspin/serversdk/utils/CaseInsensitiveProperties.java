package com.bosch.myspin.serversdk.utils;

import android.annotation.SuppressLint;

import java.util.Properties;

/**
 * Small wrapper class for the {@link Properties} class, that only forces Keys to be lowercase.
 */
@SuppressLint("DefaultLocale")
public final class CaseInsensitiveProperties extends Properties {

    @Override
    public final Object put(Object oKey, Object val) {
        // Non-String keys fail here with ClassCastException. Lowercasing uses the default locale,
        // the same as in the getProperty overrides.
        String key = (String) oKey;
        return super.put(key.toLowerCase(), val);
    }

    @Override
    public final String getProperty(String key) {
        return super.getProperty(key.toLowerCase());
    }

    @Override
    public final String getProperty(String key, String defaultValue) {
        return super.getProperty(key.toLowerCase(), defaultValue);
    }
}
