package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the native navigation engine's ActionLocationDatagram: a place sent over the
 * Bluetooth proxy with what to do with it. The stand-in's form: the Action's name (modified UTF-8),
 * then the place as LocationSerialization has it.
 */
public class ActionLocationDatagram implements ReferenceCountable {

    public enum Action {
        LOCATION_ACTION_DEFAULT,
        LOCATION_ACTION_URL
    }

    private final ReferenceCount mRefCount = new ReferenceCount();
    private Action mAction;
    private ISearchResult mSearchResult;

    /** Reads the datagram; false, keeping nothing, when the bytes hold none. */
    public boolean setFromBuffer(byte[] data) {
        clear();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Action action = Action.valueOf(in.readUTF());
            mSearchResult = LocationSerialization.read(in);
            mAction = action;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public Action getAction() {
        return mAction;
    }

    /**
     * @param resolver the native engine makes the place with it; the stand-in needs none
     * @return the place, retained for the caller, or null before a datagram is read
     */
    public ISearchResult getSearchResult(LocationResolver resolver) {
        if (mSearchResult != null) {
            mSearchResult.retain();
        }
        return mSearchResult;
    }

    private void clear() {
        if (mSearchResult != null) {
            mSearchResult.release();
            mSearchResult = null;
        }
        mAction = null;
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        if (!mRefCount.release()) {
            clear();
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
