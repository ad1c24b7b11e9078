package com.melvera.SmartGPS.Settings;

import android.content.Context;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;

import java.util.Map;

/**
 * Sets up the engine's safety alerts as the app's configuration ({@link SafetyAlertsSetupConfig}) gives
 * them: the updates of each alert type served by the POI engine are turned on or off, as its config
 * says, until {@link #destroy()} turns them all off. PhantomALERT's types are left to their licence,
 * which the store applies.
 */
public class SafetyAlertsSetupManager {

    private final SafetyAlertsManager mSafetyAlertsManager;
    private final Map<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> mAlertConfigs;

    public SafetyAlertsSetupManager(Context context, Engine engine) {
        mSafetyAlertsManager = engine.getSafetyAlertsManager();
        mAlertConfigs = new SafetyAlertsSetupConfig(context).getAlertConfigs();
        for (Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> entry : mAlertConfigs.entrySet()) {
            if (entry.getValue().mProviderType == ISafetyAlertsSetupConfig.ProviderType.POI) {
                mSafetyAlertsManager.enableUpdateByProvider(entry.getKey(), entry.getValue().mEnabled);
            }
        }
    }

    public void destroy() {
        for (Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> entry : mAlertConfigs.entrySet()) {
            if (entry.getValue().mProviderType == ISafetyAlertsSetupConfig.ProviderType.POI) {
                mSafetyAlertsManager.enableUpdateByProvider(entry.getKey(), false);
            }
        }
    }
}
