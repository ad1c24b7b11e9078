package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Stand-in for the native navigation engine's SearchSession: what the searches made from it share,
 * their origin and whether they keep to the origin's country. Each search takes these as they are
 * when it is made. Reference counted; the creator holds the first reference.
 */
public class SearchSession implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    final GeographicCoord mOrigin;
    boolean mRestrictedToCountryOfOrigin;

    SearchSession(GeographicCoord origin) {
        mOrigin = new GeographicCoord(origin.getLatitude(), origin.getLongitude());
    }

    public void setIsRestrictedToCountryOfOrigin(boolean restricted) {
        mRestrictedToCountryOfOrigin = restricted;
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
