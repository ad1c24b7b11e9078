package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Stand-in for the native navigation engine's GPSLocation: a position fix with its speed and heading.
 * The creator holds the first reference. The app hands fixes between threads, so references
 * are counted under the object's lock.
 */
public class GPSLocation implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final GeographicCoord mPosition;
    private final float mSpeed;
    private final float mHeading;

    /**
     * @param speed metres a second
     * @param heading degrees clockwise from north, or -1 when unknown
     */
    public GPSLocation(GeographicCoord position, float speed, float heading) {
        mPosition = new GeographicCoord(position.getLatitude(), position.getLongitude());
        mSpeed = speed;
        mHeading = heading;
    }

    public GeographicCoord getPosition() {
        return new GeographicCoord(mPosition.getLatitude(), mPosition.getLongitude());
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getHeading() {
        return mHeading;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    @Override
    public synchronized void release() {
        mRefCount.release();
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
