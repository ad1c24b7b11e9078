package com.quanotra.SmartEco.Util;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;

/**
 * Finds the speed limit that holds at a position: the one signed at the nearest of the engine's
 * safety alerts (cameras, zones) within {@link #SIGN_RANGE} that signs one.
 */
public class SpeedLimitLookup {

    /** Metres around a position in which a signed limit applies. */
    public static final float SIGN_RANGE = 200f;

    /** A speed limit. */
    public static final class SpeedLimit {
        private final int mKilometresPerHour;

        public SpeedLimit(int kilometresPerHour) {
            mKilometresPerHour = kilometresPerHour;
        }

        /** In the units the app shows (km/h or mph). */
        public int getValue() {
            return UnitFormat.speedInUnits(mKilometresPerHour);
        }
    }

    private final SafetyAlertsManager mSafetyAlertsManager;

    public SpeedLimitLookup(SafetyAlertsManager safetyAlertsManager) {
        mSafetyAlertsManager = safetyAlertsManager;
    }

    /** The limit at the position, or null where none is known. */
    public SpeedLimit lookUp(GeographicCoord position) {
        for (SafetyAlert alert : mSafetyAlertsManager.getSafetyAlerts(position, SIGN_RANGE)) {
            if (alert.mSpeedLimit != null) {
                return new SpeedLimit(alert.mSpeedLimit);
            }
        }
        return null;
    }
}
