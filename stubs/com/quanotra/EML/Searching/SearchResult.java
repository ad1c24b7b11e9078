package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native navigation engine's SearchResult: a place, house number, street, town or
 * POI category that a search found, with its keyword match rank and its distance from the search's
 * origin. Reference counted; the creator holds the first reference.
 */
public class SearchResult implements ISearchResult {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final SearchResultType mType;
    private final float mRank;
    private final List<Integer> mPOITypeIDs;
    private final GeographicCoord mPosition;
    private final GeographicCoord mOrigin;
    private final MutableAddressComponents mComponents;
    private final MutableKeyValuePairs mKeyValuePairs;
    private final String mProvider;

    /**
     * Takes over the caller's references on components and keyValuePairs.
     *
     * @param position null for a category
     * @param origin   null for a search without one
     */
    public SearchResult(SearchResultType type, float rank, List<Integer> poiTypeIDs, GeographicCoord position,
                 GeographicCoord origin, MutableAddressComponents components, MutableKeyValuePairs keyValuePairs,
                 String provider) {
        mType = type;
        mRank = rank;
        mPOITypeIDs = Collections.unmodifiableList(poiTypeIDs);
        mPosition = position;
        mOrigin = origin;
        mComponents = components;
        mKeyValuePairs = keyValuePairs;
        mProvider = provider;
    }

    /** Great-circle metres between two positions. */
    static int distance(GeographicCoord from, GeographicCoord to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.round(2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a))));
    }

    @Override
    public boolean getPosition(GeographicCoord pos) {
        if (mPosition == null) {
            return false;
        }
        pos.setLatitude(mPosition.getLatitude());
        pos.setLongitude(mPosition.getLongitude());
        return true;
    }

    @Override
    public SearchResultType getType() {
        return mType;
    }

    /** A Location with the result's address parts and key/value pairs; null for a category. */
    @Override
    public Location getLocation() {
        return (mPosition == null) ? null : new Location(mPosition, mComponents, mKeyValuePairs);
    }

    @Override
    public int getDistanceFromOrigin() {
        return (mOrigin == null || mPosition == null) ? 0 : distance(mOrigin, mPosition);
    }

    /** Searches are around a point, not along a route: no detour. */
    @Override
    public int getDetourDistance() {
        return 0;
    }

    @Override
    public boolean getOriginPosition(GeographicCoord pos) {
        if (mOrigin == null) {
            return false;
        }
        pos.setLatitude(mOrigin.getLatitude());
        pos.setLongitude(mOrigin.getLongitude());
        return true;
    }

    @Override
    public List<String> getAddressLines() {
        Location location = getLocation();
        if (location == null) {
            return Collections.emptyList();
        }
        try {
            return location.getAddressLines();
        } finally {
            location.release();
        }
    }

    @Override
    public String getProviderName() {
        return mProvider;
    }

    @Override
    public float getKeywordMatchRank() {
        return mRank;
    }

    @Override
    public List<Integer> getPOITypeIDs() {
        return mPOITypeIDs;
    }

    @Override
    public long numberOfKeys() {
        return mKeyValuePairs.numberOfKeys();
    }

    @Override
    public String keyForIndex(long index) {
        return mKeyValuePairs.keyForIndex(index);
    }

    @Override
    public String valueForKeyAtIndex(String key, long index) {
        return mKeyValuePairs.valueForKeyAtIndex(key, index);
    }

    @Override
    public String getName() {
        return mComponents.getComponent(AddressComponentType.ADDRESS_COMPONENT_NAME);
    }

    @Override
    public String getAddressComponent(AddressComponentType type) {
        return mComponents.getComponent(type);
    }

    @Override
    public IAddressComponents getAddressComponents() {
        return mComponents;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the address parts and key/value pairs. */
    @Override
    public void release() {
        boolean released;
        synchronized (this) {
            released = !mRefCount.release();
        }
        if (released) {
            mComponents.release();
            mKeyValuePairs.release();
        }
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
