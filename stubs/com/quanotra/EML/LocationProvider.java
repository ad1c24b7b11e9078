package com.quanotra.EML;

import com.quanotra.EML.Navigation.ActiveGuidanceManager;

/**
 * Stand-in for the native navigation engine's LocationProvider: holds the current fix that the
 * app's location listener feeds it, a manual location that stands in for the fix until it is
 * cancelled, and the map-matching mode. There is no road network: fixes are kept as given. The
 * engine's guidance follows each fix and manual location it takes.
 */
public class LocationProvider {

    /** Whether positions are matched as a vehicle's or a pedestrian's. */
    public enum MapMatchingMode {
        MAPMATCHINGMODE_VEHICLE,
        MAPMATCHINGMODE_PEDESTRIAN
    }

    private GPSLocation mFix;
    private GPSLocation mManualLocation;
    private MapMatchingMode mMapMatchingMode = MapMatchingMode.MAPMATCHINGMODE_VEHICLE;
    /** Set by the engine. */
    ActiveGuidanceManager mGuidance;

    /** Takes a new fix (retaining it), in place of the one before. */
    public void setGPSLocation(GPSLocation fix) {
        synchronized (this) {
            fix.retain();
            if (mFix != null) {
                mFix.release();
            }
            mFix = fix;
        }
        mGuidance.followPosition();
    }

    /** Takes a manual location (retaining it): it stands in for the fix until cancelled. */
    public void setManualLocation(GPSLocation location) {
        synchronized (this) {
            location.retain();
            cancelManualLocation();
            mManualLocation = location;
        }
        mGuidance.followPosition();
    }

    public synchronized void cancelManualLocation() {
        if (mManualLocation != null) {
            mManualLocation.release();
            mManualLocation = null;
        }
    }

    /** The manual location while one is set, else the current fix, else null; the caller releases it. */
    public synchronized GPSLocation getLocation() {
        GPSLocation location = (mManualLocation != null) ? mManualLocation : mFix;
        if (location != null) {
            location.retain();
        }
        return location;
    }

    /** The native engine then takes the next fix without smoothing; the stand-in never smooths. */
    public void setLocationJumpExpected() {
    }

    public synchronized MapMatchingMode getMapMatchingMode() {
        return mMapMatchingMode;
    }

    public synchronized void setMapMatchingMode(MapMatchingMode mode) {
        mMapMatchingMode = mode;
    }

    /** The stand-in has no route simulation: positions are always the fed ones. */
    public boolean isSimulating() {
        return false;
    }
}
