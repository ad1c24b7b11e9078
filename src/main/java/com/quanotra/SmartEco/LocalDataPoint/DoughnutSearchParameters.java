package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;

/**
 * The area around the vehicle that the squares' searches keep places from: a ring (a doughnut)
 * around a centre, cut to a sector of the heading. The ring's radii and the centre's offset ahead
 * of the vehicle grow with speed (metres per second of speed, between a minimum and a maximum); the
 * sector narrows from its widest angle at the slow speed to its narrowest at the fast speed. Also
 * how far the vehicle moves before a list's distances are updated, and before a list that saves
 * data is searched again.
 */
public final class DoughnutSearchParameters {

    private static final double METRES_PER_DEGREE = 111320.0;

    private final float mInnerRadiusMin;
    private final float mInnerRadiusMax;
    private final float mInnerRadiusSeconds;
    private final float mOuterRadiusMin;
    private final float mOuterRadiusMax;
    private final float mOuterRadiusSeconds;
    private final float mSectorAngleMin;
    private final float mSectorAngleMax;
    private final float mSlowSpeed;
    final float mDistanceUpdateDistance;
    final float mNewSearchDistance;
    private final float mFastSpeed;
    private final float mCentreOffsetMin;
    private final float mCentreOffsetMax;
    private final float mCentreOffsetSeconds;

    /**
     * Metres, seconds, degrees and metres per second.
     */
    public DoughnutSearchParameters(float innerRadiusMin, float innerRadiusMax, float innerRadiusSeconds,
                                    float outerRadiusMin, float outerRadiusMax, float outerRadiusSeconds,
                                    float sectorAngleMin, float sectorAngleMax, float slowSpeed,
                                    float distanceUpdateDistance, float newSearchDistance, float fastSpeed,
                                    float centreOffsetMin, float centreOffsetMax, float centreOffsetSeconds) {
        mInnerRadiusMin = innerRadiusMin;
        mInnerRadiusMax = innerRadiusMax;
        mInnerRadiusSeconds = innerRadiusSeconds;
        mOuterRadiusMin = outerRadiusMin;
        mOuterRadiusMax = outerRadiusMax;
        mOuterRadiusSeconds = outerRadiusSeconds;
        mSectorAngleMin = sectorAngleMin;
        mSectorAngleMax = sectorAngleMax;
        mSlowSpeed = slowSpeed;
        mDistanceUpdateDistance = distanceUpdateDistance;
        mNewSearchDistance = newSearchDistance;
        mFastSpeed = fastSpeed;
        mCentreOffsetMin = centreOffsetMin;
        mCentreOffsetMax = centreOffsetMax;
        mCentreOffsetSeconds = centreOffsetSeconds;
    }

    private static float bySpeed(float min, float max, float seconds, float speed) {
        return Math.max(min, Math.min(max, speed * seconds));
    }

    /** Metres (and the bearing, results[1]) between two positions, as results[0]. */
    static float[] distanceAndBearing(GeographicCoord from, GeographicCoord to) {
        float[] results = new float[2];
        android.location.Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(),
                to.getLongitude(), results);
        return results;
    }

    /** Whether the point lies in the doughnut of the vehicle (without a heading, in its whole ring). */
    public boolean contains(GPSLocation vehicle, GeographicCoord point) {
        float speed = Math.max(0f, vehicle.getSpeed());
        float heading = vehicle.getHeading();
        GeographicCoord centre = vehicle.getPosition();
        float offset = bySpeed(mCentreOffsetMin, mCentreOffsetMax, mCentreOffsetSeconds, speed);
        if (heading >= 0 && offset > 0) {
            double radians = Math.toRadians(heading);
            centre = new GeographicCoord(centre.getLatitude() + offset * Math.cos(radians) / METRES_PER_DEGREE,
                    centre.getLongitude() + offset * Math.sin(radians)
                            / (METRES_PER_DEGREE * Math.cos(Math.toRadians(centre.getLatitude()))));
        }
        float[] distanceAndBearing = distanceAndBearing(centre, point);
        if (distanceAndBearing[0] < bySpeed(mInnerRadiusMin, mInnerRadiusMax, mInnerRadiusSeconds, speed)
                || distanceAndBearing[0] > bySpeed(mOuterRadiusMin, mOuterRadiusMax, mOuterRadiusSeconds, speed)) {
            return false;
        }
        float fastness = Math.max(0f, Math.min(1f, (speed - mSlowSpeed) / (mFastSpeed - mSlowSpeed)));
        float sectorAngle = mSectorAngleMax - fastness * (mSectorAngleMax - mSectorAngleMin);
        float offHeading = Math.abs(((distanceAndBearing[1] - heading) % 360 + 540) % 360 - 180);
        return heading < 0 || sectorAngle >= 360 || offHeading <= sectorAngle / 2;
    }
}
