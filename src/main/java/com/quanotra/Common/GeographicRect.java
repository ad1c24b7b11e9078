/*
 * Keeps a running minimum and maximum for each axis over every coordinate passed in, with mEmpty
 * separating a fresh box from a real box at 0,0. clone gives an independent copy because every
 * field is a primitive.
 */
package com.quanotra.Common;

/**
 * A latitude/longitude bounding box. It starts empty and grows to take in the coordinates given
 * to {@link #expandToIncludeCoord(GeographicCoord)}.
 */
public class GeographicRect implements Cloneable {

    private boolean mEmpty = true;
    private double mMinLatitude;
    private double mMinLongitude;
    private double mMaxLatitude;
    private double mMaxLongitude;

    public GeographicRect() {
    }

    public void expandToIncludeCoord(GeographicCoord coord) {
        double latitude = coord.getLatitude();
        double longitude = coord.getLongitude();
        // The first coordinate sets both bounds of each axis, so one point gives a zero-size box:
        // (10, 20) gives latitude 10..10 and longitude 20..20.
        if (mEmpty) {
            mMinLatitude = mMaxLatitude = latitude;
            mMinLongitude = mMaxLongitude = longitude;
            mEmpty = false;
        } else {
            // Each axis widens on its own. For example, after (10, 20), adding (5, 30) gives
            // latitude 5..10 and longitude 20..30.
            mMinLatitude = Math.min(mMinLatitude, latitude);
            mMaxLatitude = Math.max(mMaxLatitude, latitude);
            mMinLongitude = Math.min(mMinLongitude, longitude);
            mMaxLongitude = Math.max(mMaxLongitude, longitude);
        }
    }

    /** True until a coordinate has been taken in; the bounds are 0 then. */
    public boolean isEmpty() {
        return mEmpty;
    }

    public double getMinLatitude() {
        return mMinLatitude;
    }

    public double getMaxLatitude() {
        return mMaxLatitude;
    }

    public double getMinLongitude() {
        return mMinLongitude;
    }

    public double getMaxLongitude() {
        return mMaxLongitude;
    }

    @Override
    public GeographicRect clone() {
        try {
            return (GeographicRect) super.clone();
        } catch (CloneNotSupportedException e) {
            // This is unreachable, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
