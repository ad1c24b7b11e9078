package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What a map controller shares with its renderer: the viewport (there while the render thread has a surface
 * and the engine is set) and its size, guarded by the viewport lock; the operations posted for the viewport,
 * which the renderer runs at its next frame, in order; the theme manager and whether the viewport needs a new
 * theme from it; and the camera's mode.
 */
final class MapViewInternalState {

    /**
     * Work that needs the viewport; run on the render thread with the viewport lock held.
     */
    interface ViewportOperation {
        void run(MapViewport viewport);
    }

    private final ReentrantLock mViewportLock = new ReentrantLock();
    private final ThemeManager mThemeManager;
    private final CameraModeState mCameraModeState;
    private final ArrayList<ViewportOperation> mPendingOperations = new ArrayList<ViewportOperation>();
    private MapViewport mViewport;
    private int mViewportSizeX;
    private int mViewportSizeY;
    /** Guarded by mThemeManager. */
    private boolean mNeedsNewTheme;

    MapViewInternalState(final String themesPath, final String themeName,
                         final CameraModeState.ChangeListener cameraModeStateChangeListener) {
        mThemeManager = new ThemeManager(themesPath, themeName);
        mCameraModeState = new CameraModeState(cameraModeStateChangeListener);
    }

    void lockViewport() {
        mViewportLock.lock();
    }

    void unlockViewport() {
        mViewportLock.unlock();
    }

    /** Caller holds the viewport lock. */
    MapViewport getViewport() {
        return mViewport;
    }

    /** Caller holds the viewport lock. */
    void setViewport(final MapViewport viewport) {
        mViewport = viewport;
    }

    /** Caller holds the viewport lock. */
    void storeViewportSize(final int sizeX, final int sizeY) {
        mViewportSizeX = sizeX;
        mViewportSizeY = sizeY;
    }

    int getViewportSizeX() {
        return mViewportSizeX;
    }

    int getViewportSizeY() {
        return mViewportSizeY;
    }

    ThemeManager getThemeManager() {
        return mThemeManager;
    }

    CameraModeState getCameraModeState() {
        return mCameraModeState;
    }

    /**
     * Set when the theme manager's scheme changed, and the viewport is given the new one at its next frame;
     * cleared when a viewport is made from the current one. Caller holds the theme manager's monitor.
     */
    void setNeedsNewTheme(final boolean needsNewTheme) {
        mNeedsNewTheme = needsNewTheme;
        if (needsNewTheme) {
            postViewportOperation(new ViewportOperation() {
                @Override
                public void run(final MapViewport viewport) {
                    synchronized (mThemeManager) {
                        if (mNeedsNewTheme) {
                            final Theme theme = mThemeManager.createTheme();
                            try {
                                viewport.setTheme(theme);
                            } finally {
                                theme.release();
                            }
                            mNeedsNewTheme = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Queues the operation for the viewport's next frame (or the next viewport's first, while there is none).
     */
    void postViewportOperation(final ViewportOperation operation) {
        synchronized (mPendingOperations) {
            mPendingOperations.add(operation);
        }
    }

    /**
     * Runs the operations posted so far, in order. Caller holds the viewport lock, with a viewport.
     */
    void runPendingViewportOperations() {
        final ViewportOperation[] operations;
        synchronized (mPendingOperations) {
            operations = mPendingOperations.toArray(new ViewportOperation[mPendingOperations.size()]);
            mPendingOperations.clear();
        }
        for (ViewportOperation operation : operations) {
            operation.run(mViewport);
        }
    }

    /**
     * Drops the operations not run.
     */
    void destroy() {
        synchronized (mPendingOperations) {
            mPendingOperations.clear();
        }
    }
}
