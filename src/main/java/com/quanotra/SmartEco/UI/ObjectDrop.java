package com.quanotra.SmartEco.UI;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps objects under ids, so that only an id has to travel in an Intent or a saved Bundle. Ids
 * start at 1: 0 is never given, so it can stand for "none". A stored object is retained through
 * the {@link RetainerReleaser}; retrieving it takes it out of the drop and hands the drop's
 * reference to the caller, who releases it; one dropped instead is released by the drop.
 */
public class ObjectDrop<T> {

    /** Retains and releases the objects of a drop. */
    public interface RetainerReleaser<T> {
        void retain(T objectToRetain);

        void release(T objectToRelease);
    }

    private final RetainerReleaser<T> mRetainerReleaser;
    private final Map<Long, T> mObjects = new HashMap<Long, T>();
    private long mLastId;

    public ObjectDrop(RetainerReleaser<T> retainerReleaser) {
        mRetainerReleaser = retainerReleaser;
    }

    /** Retains the object and keeps it under a new id, which it returns. */
    public synchronized long store(T object) {
        mRetainerReleaser.retain(object);
        mObjects.put(++mLastId, object);
        return mLastId;
    }

    /**
     * Takes the object stored under the id out of the drop, or null when there is none; the
     * caller gets the drop's reference.
     */
    @SuppressWarnings("unchecked")
    public synchronized <U extends T> U retrieve(long id) {
        return (U) mObjects.remove(id);
    }

    /** Takes the object stored under the id, if any, out of the drop and releases it. */
    public synchronized void drop(long id) {
        T object = mObjects.remove(id);
        if (object != null) {
            mRetainerReleaser.release(object);
        }
    }
}
