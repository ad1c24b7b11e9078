package com.quanotra.SmartEco;

import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.UI.Viewport.Map.IVehicleLocationProvider;

/**
 * The vehicle as the map shows it: the engine's location (a manual one, else the last fix) with its heading,
 * the last known heading kept while a fix has none, and (0, 0) before any location. The position is current
 * while the location listener has handed the engine a fix within the last {@link #CURRENT_FIX_AGE} ms.
 */
public class VehicleLocationProvider implements IVehicleLocationProvider {

    /** Milliseconds. */
    static final long CURRENT_FIX_AGE = 10000;

    private final LocationProvider mLocationProvider;
    private final GPSLocationListener mGPSLocationListener;
    private GeographicCoord mPosition = new GeographicCoord();
    private float mHeading;

    public VehicleLocationProvider(LocationProvider locationProvider, GPSLocationListener gpsLocationListener) {
        mLocationProvider = locationProvider;
        mGPSLocationListener = gpsLocationListener;
    }

    @Override
    public synchronized Result getCurrent() {
        GPSLocation location = mLocationProvider.getLocation();
        if (location != null) {
            try {
                mPosition = location.getPosition();
                if (location.getHeading() >= 0) {
                    mHeading = location.getHeading();
                }
            } finally {
                location.release();
            }
        }
        long lastFixTime = mGPSLocationListener.getLastFixTime();
        boolean isCurrent = lastFixTime >= 0 && SystemClock.elapsedRealtime() - lastFixTime <= CURRENT_FIX_AGE;
        return new Result(new GeographicCoord(mPosition.getLatitude(), mPosition.getLongitude()), mHeading, isCurrent);
    }
}
