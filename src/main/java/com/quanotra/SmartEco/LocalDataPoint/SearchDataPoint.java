package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.List;

/**
 * A place near the vehicle that a search found, as the squares show it: its address parts, POI
 * types and key/value data (first values), read from the search result that it holds. Reference
 * counted; the creator holds the first reference.
 */
public class SearchDataPoint implements IDataWrapper, ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final ISearchResult mSearchResult;

    public SearchDataPoint(ISearchResult searchResult) {
        mSearchResult = searchResult;
        mSearchResult.retain();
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
