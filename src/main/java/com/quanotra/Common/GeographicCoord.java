/*
 * Holds a mutable latitude/longitude pair; the setters change one axis at a time and check no
 * range.
 */
package com.quanotra.Common;

/**
 * A position in degrees of latitude and longitude (WGS 84).
 */
public class GeographicCoord {

    private double mLatitude;
    private double mLongitude;

    /**
     * Both fields default to 0.0, which is a real position on the equator at the prime meridian,
     * not a sign of "unset".
     */
    public GeographicCoord() {
    }

    public GeographicCoord(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
}
