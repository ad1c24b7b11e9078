package com.quanotra.SmartEco.SafetyAlerts;

import android.content.Context;

import com.quanotra.EML.Alerts.SafetyAlert;

import java.util.Map;

/**
 * How the app sets up its safety alerts: which provider serves each alert type, and the
 * parameters of the Trapster provider, if the app uses it.
 */
public interface ISafetyAlertsSetupConfig {

    /** The source of an alert type's alerts. */
    enum ProviderType {
        /** The points of interest of the engine's own map data. */
        POI,
        /** The PhantomALERT service, which needs its licence. */
        PhantomALERT
    }

    /** The provider of one alert type, and whether the type is on. */
    class AlertConfig {
        public final ProviderType mProviderType;
        public final boolean mEnabled;

        public AlertConfig(ProviderType providerType, boolean enabled) {
            mProviderType = providerType;
            mEnabled = enabled;
        }
    }

    /** The account parameters of the Trapster provider. */
    class TrapsterParameters {
    }

    Context getContext();

    /** Null when the app does not use Trapster. */
    TrapsterParameters getTrapsterParams();

    /** The config of each alert type that the app shows. */
    Map<SafetyAlert.Type, AlertConfig> getAlertConfigs();
}
