package com.quanotra.SmartEco.Location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Makes a {@link LocationProviderLocationSource} over the phone's GPS and network providers, in
 * that order of priority; without a {@link LocationManager}, over the car's GPS, whose NMEA
 * sentences come from the head unit.
 */
public class GPSLocationSourceCreator implements ILocationSourceCreator {

    private final LocationManager mLocationManager;

    /**
     * @param locationManager the phone's location manager, or null for the car's GPS
     */
    public GPSLocationSourceCreator(LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    @Override
    public LocationSource create() {
        // The source removes the providers the device lacks from this list, so it must be mutable.
        if (mLocationManager == null) {
            // The car's fixes are parsed into locations of the GPS provider.
            return new LocationProviderLocationSource(null,
                    new ArrayList<String>(Arrays.asList(LocationManager.GPS_PROVIDER)));
        }
        return new LocationProviderLocationSource(mLocationManager,
                new ArrayList<String>(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)));
    }

    @Override
    public LocationSourceType getType() {
        return LocationSourceType.GPS;
    }

}
