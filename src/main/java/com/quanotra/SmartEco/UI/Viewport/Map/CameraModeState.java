package com.quanotra.SmartEco.UI.Viewport.Map;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The camera's mode and settings, shared by the main thread and the render thread: every access goes between
 * {@link #lock()} and {@link #unlock()}. A setter that changes a value tells the listener, with the lock held.
 * It starts following the vehicle, in 2D, turned to the vehicle's heading, without auto zoom.
 */
final class CameraModeState {

    /**
     * Told of each change.
     */
    interface ChangeListener {
        void onCameraModeChange(CameraMode cameraMode);

        void on3DModeChange(boolean is3D);

        void onUseVehicleHeadingInFollowModeChange(boolean useVehicleHeadingInFollowMode);
    }

    private final ReentrantLock mLock = new ReentrantLock();
    private final ChangeListener mListener;
    private CameraMode mMode = CameraMode.FOLLOW;
    private boolean m3DMode;
    private boolean mUseVehicleHeadingInFollowMode = true;
    private boolean mAutoZoomEnabled;

    CameraModeState(final ChangeListener listener) {
        mListener = listener;
    }

    void lock() {
        mLock.lock();
    }

    void unlock() {
        mLock.unlock();
    }

    CameraMode getMode() {
        return mMode;
    }

    void setMode(final CameraMode mode) {
        if (mode != mMode) {
            mMode = mode;
            mListener.onCameraModeChange(mode);
        }
    }

    boolean get3DMode() {
        return m3DMode;
    }

    void set3DMode(final boolean is3D) {
        if (is3D != m3DMode) {
            m3DMode = is3D;
            mListener.on3DModeChange(is3D);
        }
    }

    boolean getUseVehicleHeadingInFollowMode() {
        return mUseVehicleHeadingInFollowMode;
    }

    void setUseVehicleHeadingInFollowMode(final boolean useVehicleHeadingInFollowMode) {
        if (useVehicleHeadingInFollowMode != mUseVehicleHeadingInFollowMode) {
            mUseVehicleHeadingInFollowMode = useVehicleHeadingInFollowMode;
            mListener.onUseVehicleHeadingInFollowModeChange(useVehicleHeadingInFollowMode);
        }
    }

    boolean getAutoZoomEnabled() {
        return mAutoZoomEnabled;
    }

    void setAutoZoomEnabled(final boolean autoZoomEnabled) {
        mAutoZoomEnabled = autoZoomEnabled;
    }
}
