package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;

/**
 * Lets through the safety alert types that the user has not turned off in the settings (keyed by
 * the type's name, on until set), while alerts are enabled at all.
 */
public class AlertsFilter implements SafetyAlertTypeFilter {

    private final SharedPreferences mSettings;
    private volatile boolean mEnabled = true;

    public AlertsFilter(SharedPreferences settings, Context context) {
        mSettings = settings;
    }

    @Override
    public boolean isTypeEnabled(SafetyAlert.Type type) {
        return mEnabled && mSettings.getBoolean(type.name(), true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
