package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * An item of a list search, its data (name, address, POI types, location) read from the data store
 * on the search's thread, so that the list's screen need not read the store. It holds the item.
 * Reference counted; the creator holds the first reference.
 */
public class PreloadData implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final PersistenceSearchResult mSearchResult;
    private final long mLocalID;

    /** Reads the item's data now. */
    PreloadData(PersistenceSearchResult searchResult) {
        mSearchResult = searchResult;
        mSearchResult.retain();
        mLocalID = searchResult.getLocalUUID();
        searchResult.getName();
        searchResult.getAddressLines();
        searchResult.getPOITypeIDs();
        Location location = searchResult.getLocation();
        if (location != null) {
            location.release();
        }
    }

    long getLocalID() {
        return mLocalID;
    }

    /** The item, retained for the caller. */
    public PersistenceSearchResult getSearchResult() {
        mSearchResult.retain();
        return mSearchResult;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the item. */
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
