package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.MapViewport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The icons that the app has added to a map controller, under ids from 1 that stay theirs while the viewport
 * is made again: each is shown on the viewport at its next frame (those added or removed between
 * {@link #beginTransaction()} and {@link #endTransaction()} at the same frame) and again on each new viewport.
 */
final class MapViewAddedIconManager {

    private final MapViewInternalState mState;
    /** The icons added and not removed, by id; guarded by this. */
    private final LinkedHashMap<Integer, MapIcon> mIcons = new LinkedHashMap<Integer, MapIcon>();
    private int mNextId = 1;
    private final ViewportTransaction mTransaction;
    /** The ids on the current viewport of the icons shown on it; used with the viewport lock held. */
    private final HashMap<Integer, Integer> mViewportIds = new HashMap<Integer, Integer>();

    MapViewAddedIconManager(final MapViewInternalState state) {
        mState = state;
        mTransaction = new ViewportTransaction(state);
    }

    void beginTransaction() {
        mTransaction.begin();
    }

    void endTransaction() {
        mTransaction.end();
    }

    /**
     * @return the icon's id
     */
    int addIcon(final MapIcon mapIcon) {
        final int id;
        synchronized (this) {
            id = mNextId++;
            mIcons.put(id, mapIcon);
        }
        post(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                synchronized (MapViewAddedIconManager.this) {
                    // not if removed meanwhile, or shown already by a new viewport
                    if (mIcons.containsKey(id) && !mViewportIds.containsKey(id)) {
                        mViewportIds.put(id, show(viewport, mapIcon));
                    }
                }
            }
        });
        return id;
    }

    void removeIcon(final int id) {
        synchronized (this) {
            mIcons.remove(id);
        }
        post(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                final Integer viewportId = mViewportIds.remove(id);
                if (viewportId != null) {
                    viewport.removeIcon(viewportId);
                }
            }
        });
    }

    synchronized ArrayList<MapIcon> getAddedIcons() {
        return new ArrayList<MapIcon>(mIcons.values());
    }

    /**
     * Shows the icons on a new viewport. Caller holds the viewport lock.
     */
    synchronized void restoreAllIcons(final MapViewport viewport) {
        for (Map.Entry<Integer, MapIcon> entry : mIcons.entrySet()) {
            mViewportIds.put(entry.getKey(), show(viewport, entry.getValue()));
        }
    }

    /**
     * Takes the icons off a viewport that goes. Caller holds the viewport lock.
     */
    void removeAllIcons(final MapViewport viewport) {
        for (Integer viewportId : mViewportIds.values()) {
            viewport.removeIcon(viewportId);
        }
        mViewportIds.clear();
    }

    private void post(final MapViewInternalState.ViewportOperation operation) {
        mTransaction.post(operation);
    }

    private static int show(final MapViewport viewport, final MapIcon mapIcon) {
        return viewport.addIcon(mapIcon.mPosition, mapIcon.mType.mType, mapIcon.mNumber, mapIcon.mPriority,
                mapIcon.mLabel);
    }
}
