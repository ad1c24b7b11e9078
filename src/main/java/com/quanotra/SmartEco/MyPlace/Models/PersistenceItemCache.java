package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that list searches have read from the data store, each with its data loaded, kept by
 * local ID for the searches that follow, so that an item is read again only once it has changed:
 * flush forgets them all, removeItem one. Used on one thread (the search runner's), through one
 * accessor at a time.
 */
public class PersistenceItemCache {

    private final Map<Long, PreloadData> mItems = new HashMap<Long, PreloadData>();
    private CacheAccessor mOpenAccessor;

    /** Access to the cache until destroyed; null while another accessor is open. */
    public CacheAccessor getAccessor() {
        if (mOpenAccessor != null) {
            return null;
        }
        mOpenAccessor = new CacheAccessor();
        return mOpenAccessor;
    }

    /** Access to the cache, from getAccessor to destroy. */
    public class CacheAccessor {

        private void checkOpen() {
            if (mOpenAccessor != this) {
                throw new IllegalStateException("cache accessor destroyed");
            }
        }

        /** The cached data of the search result's item, else its data read now and cached; retained for the caller. */
        public PreloadData preload(PersistenceSearchResult searchResult) {
            checkOpen();
            PreloadData data = mItems.get(searchResult.getLocalUUID());
            if (data == null) {
                data = new PreloadData(searchResult);
                mItems.put(data.getLocalID(), data);
            }
            data.retain();
            return data;
        }

        /** Forgets the item with this local ID. */
        public void removeItem(long localID) {
            checkOpen();
            PreloadData data = mItems.remove(localID);
            if (data != null) {
                data.release();
            }
        }

        /** Forgets every item. */
        public void flush() {
            checkOpen();
            for (PreloadData data : mItems.values()) {
                data.release();
            }
            mItems.clear();
        }

        public void destroy() {
            checkOpen();
            mOpenAccessor = null;
        }
    }
}
