package com.quanotra.SmartEco.UI.Viewport;

import android.graphics.Bitmap;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Screenshot state shared by a {@link ViewportView} (UI thread) and its renderer (render thread): whether
 * the next frame is to be grabbed, and the last screenshot, which the view draws in place of the GL output.
 * Every access goes between {@link #lock()} and {@link #unlock()}.
 */
public final class ScreenshotState {

    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Whether the renderer is to grab its next frame.
     */
    private boolean mGrabScreenshot;

    /**
     * The last screenshot grabbed, or null.
     */
    private Bitmap mLastScreenshot;

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

    public void setGrabScreenshot(final boolean aState) {
        mGrabScreenshot = aState;
    }

    public boolean getGrabScreenshot() {
        return mGrabScreenshot;
    }

    public boolean hasGrabbedScreenshot() {
        return mLastScreenshot != null;
    }

    public Bitmap getLastScreenshot() {
        return mLastScreenshot;
    }

    public void setLastScreenshot(final Bitmap aScreenshot) {
        mLastScreenshot = aScreenshot;
    }
}
