package com.quanotra.SmartEco.EngineManager;

import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;

/**
 * Feeds the engine's location provider with the positions of the location service, on the main
 * thread, and keeps each GPS fix as the last one in the {@link LastGPSFixManager}. Started and
 * stopped by {@link EngineManager}.
 */
public class GPSLocationListener implements WrappedLocationManager.LocationListener {

    private final Engine mEngine;
    private final LastGPSFixManager mLastGPSFixManager;
    private volatile long mLastFixTime = -1;

    GPSLocationListener(Engine engine, LastGPSFixManager lastGPSFixManager) {
        mEngine = engine;
        mLastGPSFixManager = lastGPSFixManager;
    }

    /** Starts with the last known position (the last fix kept, until the service has a newer one). */
    void start() {
        WrappedLocationManager.getSharedInstance().requestLocationUpdates(0, 0.0f, this, true, Looper.getMainLooper());
    }

    void stop() {
        WrappedLocationManager.getSharedInstance().removeUpdates(this);
    }

    /** When the engine was last handed a fix (SystemClock.elapsedRealtime), or -1 before the first. */
    public long getLastFixTime() {
        return mLastFixTime;
    }

    @Override
    public void onLocationChanged(LocationSourceType aLocationSourceType, Location aLocation) {
        GPSLocation fix = mEngine.getLocationResolver().createGPSLocation(
                new GeographicCoord(aLocation.getLatitude(), aLocation.getLongitude()),
                aLocation.getSpeed(),
                aLocation.hasBearing() ? aLocation.getBearing() : -1.0f);
        try {
            mEngine.getLocationProvider().setGPSLocation(fix);
        } finally {
            fix.release();
        }
        mLastFixTime = SystemClock.elapsedRealtime();
        if (aLocationSourceType == LocationSourceType.GPS) {
            mLastGPSFixManager.setLastFix(aLocation.getLatitude(), aLocation.getLongitude());
        }
    }

    @Override
    public void onStatusChanged(LocationSourceType aLocationSourceType, int aStatus, Bundle aBundle) {
    }
}
