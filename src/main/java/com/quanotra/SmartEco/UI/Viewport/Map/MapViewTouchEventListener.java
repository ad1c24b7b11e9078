package com.quanotra.SmartEco.UI.Viewport.Map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapViewport;
import com.quanotra.mutable.MutableFloat;

/**
 * Turns the touches on a map controller's view into map actions: a finger down is a press, one held still a
 * long press, a tap on the vehicle or on an added icon presses it, and a drag moves the map under the finger
 * and puts the camera in explore mode (whose timer the camera runs; each drag starts it again). Used on the
 * main thread.
 */
final class MapViewTouchEventListener {

    /** How near a tap must be to an icon's point, in density-independent pixels. */
    private static final float ICON_TOUCH_RADIUS = 24.0f;

    private final MapController mMapController;
    private final MapViewInternalState mState;
    private volatile MapInteractionListener mMapInteractionListener;
    private final GestureDetector mGestureDetector;
    private final float mIconTouchRadius;
    private boolean mDragging;

    /**
     * @param exploreTimerListener not used here: the camera runs the explore timer that a drag starts
     */
    MapViewTouchEventListener(final Context context, final MapController mapController, final MapViewInternalState state,
                              final MapInteractionListener mapInteractionListener,
                              final ExploreTimerListener exploreTimerListener) {
        mMapController = mapController;
        mState = state;
        mMapInteractionListener = mapInteractionListener;
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mIconTouchRadius = ICON_TOUCH_RADIUS * context.getResources().getDisplayMetrics().density;
    }

    void setMapInteractionListener(final MapInteractionListener mapInteractionListener) {
        mMapInteractionListener = mapInteractionListener;
    }

    boolean onTouchEvent(final MotionEvent motionEvent) {
        mGestureDetector.onTouchEvent(motionEvent);
        if (mDragging && (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
                || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            mDragging = false;
            mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
                @Override
                public void run(final MapViewport viewport) {
                    viewport.finishDragManipulation();
                }
            });
        }
        return true;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent e) {
            final MapInteractionListener listener = mMapInteractionListener;
            if (listener != null) {
                listener.onPress(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            final MapInteractionListener listener = mMapInteractionListener;
            if (listener != null) {
                listener.onLongPress(e.getX(), e.getY());
            }
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            final MapInteractionListener listener = mMapInteractionListener;
            if (listener == null) {
                return false;
            }
            if (isNear(mMapController.getVehiclePosition(), e)) {
                listener.onCarIconPress();
                return true;
            }
            for (MapIcon mapIcon : mMapController.getAddedIcons()) {
                if (isNear(mapIcon.mPosition, e)) {
                    listener.onMapIconPress(mapIcon);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent down, final MotionEvent e, final float distanceX, final float distanceY) {
            final float startX = down.getX();
            final float startY = down.getY();
            final boolean starting = !mDragging;
            mDragging = true;
            mMapController.getCamera().explore();
            final float x = e.getX();
            final float y = e.getY();
            mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
                @Override
                public void run(final MapViewport viewport) {
                    if (starting) {
                        viewport.startDragManipulation(startX, startY);
                    }
                    viewport.continueDragManipulation(x, y);
                }
            });
            return true;
        }
    }

    /**
     * Whether the point is shown within the touch radius of the event (never while there is no viewport).
     */
    private boolean isNear(final GeographicCoord position, final MotionEvent e) {
        if (position == null) {
            return false;
        }
        final MutableFloat x = new MutableFloat();
        final MutableFloat y = new MutableFloat();
        mState.lockViewport();
        try {
            final MapViewport viewport = mState.getViewport();
            if (viewport == null) {
                return false;
            }
            viewport.convertWorldToScreen(position, x, y);
        } finally {
            mState.unlockViewport();
        }
        return Math.hypot(x.mValue - e.getX(), y.mValue - e.getY()) <= mIconTouchRadius;
    }
}
