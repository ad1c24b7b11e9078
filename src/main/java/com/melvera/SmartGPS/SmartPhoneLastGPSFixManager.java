package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;

/**
 * The phone app's last GPS fix, kept in the preferences it is given (latitude and longitude as
 * text under their own keys; 0 while none is stored).
 */
public class SmartPhoneLastGPSFixManager extends LastGPSFixManager {

    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private final SharedPreferences mPreferences;

    public SmartPhoneLastGPSFixManager(Context context, SharedPreferences preferences) {
        mPreferences = preferences;
    }

    @Override
    public double getLatitude() {
        return Double.parseDouble(mPreferences.getString(KEY_LATITUDE, "0"));
    }

    @Override
    public double getLongitude() {
        return Double.parseDouble(mPreferences.getString(KEY_LONGITUDE, "0"));
    }

    @Override
    public void setLastFix(double latitude, double longitude) {
        mPreferences.edit().putString(KEY_LATITUDE, Double.toString(latitude))
                .putString(KEY_LONGITUDE, Double.toString(longitude)).apply();
    }
}
