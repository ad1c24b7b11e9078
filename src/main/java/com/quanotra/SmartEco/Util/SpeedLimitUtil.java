package com.quanotra.SmartEco.Util;

import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * The speed limit where the vehicle is, as a location provider places it.
 */
public class SpeedLimitUtil {

    private final SpeedLimitLookup mLookup;
    private final LocationProvider mLocationProvider;

    /**
     * @param lookup where the limits come from; null for the running engine's
     */
    public SpeedLimitUtil(SpeedLimitLookup lookup, LocationProvider locationProvider) {
        mLookup = (lookup != null) ? lookup
                : new SpeedLimitLookup(EngineManager.getEngineManager().getEngine().getSafetyAlertsManager());
        mLocationProvider = locationProvider;
    }

    /** The limit at the vehicle's position; null without a position or a known limit. */
    public SpeedLimitLookup.SpeedLimit getSpeedLimit() {
        GPSLocation location = mLocationProvider.getLocation();
        if (location == null) {
            return null;
        }
        try {
            return mLookup.lookUp(location.getPosition());
        } finally {
            location.release();
        }
    }
}
