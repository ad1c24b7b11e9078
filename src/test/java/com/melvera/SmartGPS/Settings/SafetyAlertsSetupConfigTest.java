/*
 * Checks the provider that SafetyAlertsSetupConfig's alert configs give each safety alert type,
 * and that the returned map cannot be changed.
 */
package com.melvera.SmartGPS.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;

import org.junit.Test;

import java.util.Map;

public class SafetyAlertsSetupConfigTest {

    @Test
    public void fixedSpeedAndRedLightAlertsComeFromThePoisAndAllOthersFromPhantomAlert() {
        // The configs are read straight after construction; null is all the constructor needs
        // here.
        Map<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> configs =
                new SafetyAlertsSetupConfig(null).getAlertConfigs();

        for (SafetyAlert.Type type : SafetyAlert.Type.values()) {
            // TYPE_COUNT must be absent. Every other type must be present, since
            // configs.get(type).mProviderType would throw NullPointerException for a missing one.
            if (type == SafetyAlert.Type.TYPE_COUNT) {
                assertFalse(configs.containsKey(type));
            } else {
                boolean poi = type == SafetyAlert.Type.TYPE_SPEED_FIXED || type == SafetyAlert.Type.TYPE_RED_LIGHT;
                // The type's name is the message, so a failure names the type that got the wrong
                // provider.
                assertEquals(type.name(), poi ? ISafetyAlertsSetupConfig.ProviderType.POI
                        : ISafetyAlertsSetupConfig.ProviderType.PhantomALERT, configs.get(type).mProviderType);
            }
        }
        try {
            // Removing must throw UnsupportedOperationException; if the removal succeeds, fail is
            // reached.
            configs.remove(SafetyAlert.Type.TYPE_SPEED_FIXED);
            fail("the shared map can be changed");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
