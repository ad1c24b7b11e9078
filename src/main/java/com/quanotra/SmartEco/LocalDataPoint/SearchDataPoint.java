package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.List;

/**
 * A place near the vehicle that a search found, as the squares show it: its address parts, POI
 * types and key/value data (first values), read from the search result that it holds, and its
 * distance from the vehicle. Reference counted; the creator holds the first reference.
 */
public class SearchDataPoint implements IDataWrapper, LocalDataPointManager.LocalDataPoint {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final ISearchResult mSearchResult;
    private final LocalDataPointManager.PointType mType;
    private volatile int mDistance;

    public SearchDataPoint(ISearchResult searchResult, LocalDataPointManager.PointType type) {
        mSearchResult = searchResult;
        mSearchResult.retain();
        mType = type;
    }

    @Override
    public GeographicCoord getPosition() {
        GeographicCoord position = new GeographicCoord();
        mSearchResult.getPosition(position);
        return position;
    }

    @Override
    public LocalDataPointManager.PointType getDataPointType() {
        return mType;
    }

    /** The same place from the same provider. */
    @Override
    public boolean isSameAs(LocalDataPointManager.LocalDataPoint point) {
        if (!(point instanceof SearchDataPoint) || point.getDataPointType() != mType) {
            return false;
        }
        SearchDataPoint other = (SearchDataPoint) point;
        GeographicCoord position = getPosition();
        GeographicCoord otherPosition = other.getPosition();
        return String.valueOf(getProviderName()).equals(other.getProviderName())
                && String.valueOf(getName()).equals(other.getName())
                && position.getLatitude() == otherPosition.getLatitude()
                && position.getLongitude() == otherPosition.getLongitude();
    }

    public String getName() {
        return mSearchResult.getName();
    }

    /** The service that found the place ("Yelp", "Gas prices", ...). */
    public String getProviderName() {
        return mSearchResult.getProviderName();
    }

    public boolean hasDeal() {
        return doesKeyExist("deals");
    }

    /** The place as a Location, retained for the caller. */
    public Location getLocation() {
        return mSearchResult.getLocation();
    }

    @Override
    public int getDistance() {
        return mDistance;
    }

    @Override
    public void setDistance(int distance) {
        mDistance = distance;
    }

    @Override
    public String getValueForKey(String key) {
        return mSearchResult.valueForKeyAtIndex(key, 0);
    }

    public boolean doesKeyExist(String key) {
        return getValueForKey(key) != null;
    }

    public String getAddressComponent(AddressComponentType type) {
        return mSearchResult.getAddressComponent(type);
    }

    public int[] getPOITypeIDs() {
        List<Integer> ids = mSearchResult.getPOITypeIDs();
        int[] poiTypeIDs = new int[ids.size()];
        for (int i = 0; i < poiTypeIDs.length; i++) {
            poiTypeIDs[i] = ids.get(i);
        }
        return poiTypeIDs;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the search result. */
    @Override
    public void release() {
        boolean released;
        synchronized (this) {
            released = !mRefCount.release();
        }
        if (released) {
            mSearchResult.release();
        }
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
