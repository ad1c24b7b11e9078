/*
 * Supplies the safety alert setup: the context given at construction, no Trapster parameters, and
 * a fixed map from each alert type to its provider config. The map is built once in the static
 * block. Fixed speed and red light alerts go to the POI provider, and every other type except
 * TYPE_COUNT goes to PhantomALERT. Both configs are created with true.
 */
package com.melvera.SmartGPS.Settings;

import android.content.Context;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class SafetyAlertsSetupConfig implements ISafetyAlertsSetupConfig
{
    /**
     * A read-only map shared by all instances and returned as-is by getAlertConfigs.
     */
    private static final Map<SafetyAlert.Type, AlertConfig> ALERT_TYPES_MAP;

    static
    {
        Map<SafetyAlert.Type, AlertConfig> map = new EnumMap<SafetyAlert.Type, AlertConfig>(SafetyAlert.Type.class);
        // The following alert types should be always from the POI engine
        AlertConfig poiAlertConfig = new ISafetyAlertsSetupConfig.AlertConfig(ISafetyAlertsSetupConfig.ProviderType.POI, true);
        for (SafetyAlert.Type alertType: new SafetyAlert.Type[] { SafetyAlert.Type.TYPE_SPEED_FIXED, SafetyAlert.Type.TYPE_RED_LIGHT })
        {
            map.put(alertType, poiAlertConfig);
        }
        AlertConfig alertConfig = new AlertConfig(ProviderType.PhantomALERT, true);
        // TYPE_COUNT is skipped, and the containsKey check keeps the POI entries added above from
        // being overwritten.
        for (SafetyAlert.Type alertType: SafetyAlert.Type.values())
        {
            if (alertType == SafetyAlert.Type.TYPE_COUNT)
            {
                continue;
            }
            if (!map.containsKey(alertType))
            {
                map.put(alertType, alertConfig);
            }
        }
        // Wrapped as unmodifiable, so callers of getAlertConfigs cannot change the shared map.
        ALERT_TYPES_MAP = Collections.unmodifiableMap(map);
    }

    private final Context mContext;

    public SafetyAlertsSetupConfig(Context context)
    {
        mContext = context;
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    /**
     * Always returns null, so this setup supplies no Trapster parameters.
     */
    @Override
    public TrapsterParameters getTrapsterParams()
    {
        // Can be null
        return null;
    }

    @Override
    public Map<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> getAlertConfigs()
    {
        return ALERT_TYPES_MAP;
    }
}
