package com.bosch.myspin.serversdk;

import android.location.Location;

/**
 * Stand-in for the head-unit SDK's car-data listener (a car head unit is a device, not rebuilt here).
 */
public interface OnCarDataChangeListener {
    void onCarStationaryStatusChanged(boolean stationary);

    void onDayNightModeChanged(boolean nightMode);

    void onLocationUpdate(Location location);
}
