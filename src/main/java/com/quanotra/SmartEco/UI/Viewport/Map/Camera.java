/*
 * Turns the CameraController calls into two kinds of effect. Mode and setting changes are written
 * to the CameraModeState under its lock. Moves become viewport operations handed to a
 * ViewportTransaction built on the same internal state. The show methods do both, setting the mode
 * first and then posting the move, while zoom and setPosition change no mode, so the explore timer
 * keeps running through them. beginTransaction and endTransaction bracket a group of posted
 * operations, and ViewportTransaction decides when they reach the viewport.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.MapViewport;


/**
 * The map camera of a {@link MapController}: changes the mode and settings in the shared
 * {@link CameraModeState}, and posts its moves to the viewport. It runs the explore timer: each call of
 * {@link #explore()} starts it again, another mode stops it, and when it runs out in explore mode the
 * {@link ExploreTimerListener} is told. Made and used on the main thread.
 */
final class Camera implements CameraController {

    /** Milliseconds in explore mode, since the last call of explore(), before the listener is told. */
    static final long EXPLORE_TIME = 10000;

    private final MapViewInternalState mState;
    private final ExploreTimerListener mExploreTimerListener;
    /**
     * Bound to the looper of the thread that constructs the camera, so the timer fires on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    private final ViewportTransaction mTransaction;

    private final Runnable mExploreTimer = new Runnable() {
        @Override
        public void run() {
            // Checks the mode again when the timer fires, because the shared state may have
            // changed since it was posted; a null listener makes the timer fire to no effect.
            if (mExploreTimerListener != null && getMode() == CameraMode.EXPLORE) {
                mExploreTimerListener.onExploreTimer();
            }
        }
    };

    Camera(final MapViewInternalState state, final ExploreTimerListener exploreTimerListener) {
        mState = state;
        mTransaction = new ViewportTransaction(state);
        mExploreTimerListener = exploreTimerListener;
    }

    @Override
    public CameraMode getMode() {
        final CameraModeState cameraModeState = mState.getCameraModeState();
        // Every access to the shared CameraModeState in this class is made between lock and
        // unlock, with the unlock in finally.
        cameraModeState.lock();
        try {
            return cameraModeState.getMode();
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void follow() {
        setMode(CameraMode.FOLLOW);
    }

    @Override
    public void explore() {
        // Calling it again while already exploring restarts the full timer.
        setMode(CameraMode.EXPLORE);
    }

    @Override
    public void showPoint(final GeographicCoord position) {
        setMode(CameraMode.SHOW);
        setPosition(position, false);
    }

    @Override
    public void showRectangle(final GeographicRect rectangle) {
        setMode(CameraMode.SHOW);
        // Copied before posting, so later changes the caller makes to the rectangle do not reach
        // the deferred operation.
        final GeographicRect copy = rectangle.clone();
        post(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                viewport.showRectangle(copy);
            }
        });
    }

    @Override
    public void zoom(final float factor) {
        post(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                // Scales the size the viewport has when the operation runs, not when zoom is
                // called. For example, factor 2 doubles it and 0.5 halves it.
                viewport.setMapSize(viewport.getMapSize() * factor);
            }
        });
    }

    /**
     * Moves the camera to the position, which stays there unless it follows the vehicle.
     */
    void setPosition(final GeographicCoord position, final boolean immediate) {
        post(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                viewport.setPosition(position, immediate);
            }
        });
    }

    @Override
    public void set3DMode(final boolean is3D) {
        final CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.set3DMode(is3D);
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void setUseVehicleHeadingInFollowMode(final boolean useVehicleHeading) {
        final CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.setUseVehicleHeadingInFollowMode(useVehicleHeading);
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void setAutoZoomEnabled(final boolean autoZoomEnabled) {
        final CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.setAutoZoomEnabled(autoZoomEnabled);
        } finally {
            cameraModeState.unlock();
        }
    }

    @Override
    public void beginTransaction() {
        mTransaction.begin();
    }

    @Override
    public void endTransaction() {
        mTransaction.end();
    }

    private void post(final MapViewInternalState.ViewportOperation operation) {
        mTransaction.post(operation);
    }

    private void setMode(final CameraMode mode) {
        final CameraModeState cameraModeState = mState.getCameraModeState();
        cameraModeState.lock();
        try {
            cameraModeState.setMode(mode);
        } finally {
            cameraModeState.unlock();
        }
        // Every mode change cancels the pending timer, and only entering explore posts a new one.
        // So explore followed by follow within EXPLORE_TIME never tells the listener.
        mHandler.removeCallbacks(mExploreTimer);
        if (mode == CameraMode.EXPLORE) {
            mHandler.postDelayed(mExploreTimer, EXPLORE_TIME);
        }
    }
}
