package com.quanotra.SmartEco.MyPlace;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.MyPlace.Models.PreloadData;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.List;

/**
 * The items that a list search found, in order, each with its data loaded ({@link PreloadData})
 * and held by the results. Reference counted; the creator holds the first reference.
 */
public class MyPlacesPersistenceResults implements ReferenceCountable {

    /** Told when items of the range it watches have been loaded. */
    public interface IRangeWatcher {
        void watchedRangeChanged(MyPlacesPersistenceResults results);
    }

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final List<PreloadData> mItems;

    /** Takes over the caller's references on the items. */
    MyPlacesPersistenceResults(List<PreloadData> items) {
        mItems = new ArrayList<PreloadData>(items);
    }

    public int getResultCount() {
        return mItems.size();
    }

    /** The item at the index, still held by the results; null outside them. */
    public PreloadData getPreloadData(int index) {
        return (index < 0 || index >= mItems.size()) ? null : mItems.get(index);
    }

    /**
     * Watches the items from start (inclusive) to end. The search loads every item before it hands
     * over the results, so the range is available at once: true, and the watcher is not called.
     */
    public boolean setWatchedRange(int start, int end, IRangeWatcher watcher) {
        return true;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the items. */
    @Override
    public void release() {
        boolean released;
        synchronized (this) {
            released = !mRefCount.release();
        }
        if (released) {
            for (PreloadData item : mItems) {
                item.release();
            }
        }
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
