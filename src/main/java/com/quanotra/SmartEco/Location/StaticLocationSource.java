package com.quanotra.SmartEco.Location;

import android.location.Location;

/**
 * A source that holds one location, set by hand: it reports it as {@link LocationSourceType#MANUAL}
 * each time it starts unpaused or resumes.
 */
public class StaticLocationSource implements LocationSource {

    private final Location mLocation;
    private Listener mListener;
    private boolean mPaused = true;

    public StaticLocationSource(Location location) {
        mLocation = location;
    }

    @Override
    public synchronized void start(Listener listener, boolean startPaused) {
        mListener = listener;
        if (!startPaused) {
            resume();
        }
    }

    @Override
    public synchronized void stop() {
        mPaused = true;
        mListener = null;
    }

    @Override
    public synchronized void resume() {
        if (mPaused && mListener != null) {
            mPaused = false;
            mListener.onNewLocation(LocationSourceType.MANUAL, mLocation);
        }
    }

    @Override
    public synchronized void pause() {
        mPaused = true;
    }

}
