package com.quanotra.SmartEco.UI;

import android.app.Activity;
import android.os.Bundle;

import com.quanotra.Common.ReferenceCountable;

/**
 * Keeps one reference-counted object of an activity across the activity's recreation, driven by
 * the activity's lifecycle. When the state is saved, the object goes into the drop and its id
 * into the Bundle under the saver's key; the new instance takes it back out of the drop. When
 * there is none to take back, the client's fallback object is used, and while the client has none
 * it is asked again once the engine is ready. The client is handed the object, never null. The
 * saver holds one reference (the drop's, or the fallback's creator's) until the activity is
 * destroyed; a saved object that no instance will take back is released from the drop.
 */
public class ObjectSaver<T extends ReferenceCountable> {

    /** The activity's side of a saver. */
    public interface Client<T> {
        /** The object to use when none was saved, or null when there is none (yet). */
        T provideFallbackObject();

        /** The object to use from now on; never null. */
        void onObjectDetermined(T object);
    }

    private final ObjectDrop<ReferenceCountable> mDrop;
    private final String mKey;
    private final Client<T> mClient;
    private T mObject;
    /** The id under which the object lies in the drop since the state was saved; 0 when none. */
    private long mDropId;

    public ObjectSaver(ObjectDrop<ReferenceCountable> drop, String key, Client<T> client) {
        mDrop = drop;
        mKey = key;
        mClient = client;
    }

    public void onCreate(Bundle savedInstanceState) {
        final long id = (savedInstanceState != null) ? savedInstanceState.getLong(mKey) : 0;
        T object = (id != 0) ? mDrop.<T> retrieve(id) : null;
        determine((object != null) ? object : mClient.provideFallbackObject());
    }

    public void onEngineReady(Activity activity) {
        if (mObject == null) {
            determine(mClient.provideFallbackObject());
        }
    }

    /** Resumed without being recreated: the object saved for a new instance is not needed. */
    public void onResume() {
        dropSaved();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mObject == null) {
            return;
        }
        if (mDropId == 0) {
            mDropId = mDrop.store(mObject);
        }
        outState.putLong(mKey, mDropId);
    }

    public void onDestroy(Activity activity) {
        if (activity.isFinishing()) {
            dropSaved();
        }
        if (mObject != null) {
            mObject.release();
            mObject = null;
        }
    }

    private void determine(T object) {
        if (object != null) {
            mObject = object;
            mClient.onObjectDetermined(object);
        }
    }

    private void dropSaved() {
        if (mDropId != 0) {
            mDrop.drop(mDropId);
            mDropId = 0;
        }
    }
}
