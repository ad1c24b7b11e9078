package com.quanotra.SmartEco.InAppStore;

import android.content.SharedPreferences;

/**
 * Keeps the store's registration, the account's Magellan ID and the device and user tokens that
 * the licence server gave, in shared preferences under the keys it is given.
 */
public class SharedPreferencesRegistrationConfig {
    private final SharedPreferences mPreferences;
    private final String mMagellanIdKey;
    private final String mDeviceTokenKey;
    private final String mUserTokenKey;

    public SharedPreferencesRegistrationConfig(SharedPreferences preferences, String magellanIdKey,
                                               String deviceTokenKey, String userTokenKey) {
        mPreferences = preferences;
        mMagellanIdKey = magellanIdKey;
        mDeviceTokenKey = deviceTokenKey;
        mUserTokenKey = userTokenKey;
    }

    /** Null until registered. */
    public String getMagellanId() {
        return mPreferences.getString(mMagellanIdKey, null);
    }

    /** Null until registered. */
    public String getDeviceToken() {
        return mPreferences.getString(mDeviceTokenKey, null);
    }

    /** Null until registered. */
    public String getUserToken() {
        return mPreferences.getString(mUserTokenKey, null);
    }

    public void setRegistration(String magellanId, String deviceToken, String userToken) {
        mPreferences.edit()
                .putString(mMagellanIdKey, magellanId)
                .putString(mDeviceTokenKey, deviceToken)
                .putString(mUserTokenKey, userToken)
                .commit();
    }
}
