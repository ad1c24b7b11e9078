package com.melvera.SmartGPS;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;

/**
 * The fuel squares' settings: the fuel type chosen in the settings (Regular until chosen).
 */
public class GasSquareGasSettingsProvider implements GasDataPointProvider.GasSettingsProvider {

    private final Context mContext;

    public GasSquareGasSettingsProvider(Context context) {
        mContext = context;
    }

    @Override
    public String getFuelType() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(mContext.getString(R.string.PREF_KEY_GAS_PRICES), "Regular");
    }
}
