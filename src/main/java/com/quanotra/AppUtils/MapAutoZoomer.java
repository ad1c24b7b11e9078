package com.quanotra.AppUtils;

import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.mutable.MutableLong;

/**
 * Zooms a map viewport to the guidance while the camera follows the vehicle: the map shows twice the distance
 * to the next instruction across ({@link #MIN_MAP_SIZE} to {@link #MAX_MAP_SIZE} metres), so it zooms in as a
 * turn comes near and out after it. The target is chosen again every {@link #RETARGET_TIME} seconds and the
 * map size moves towards it over about {@link #ZOOM_TIME} seconds. While no instruction lies ahead, the map
 * size is left as the user set it. Made for one viewport and used on the render thread.
 */
public class MapAutoZoomer {

    /** Metres across the map. */
    static final float MIN_MAP_SIZE = 200.0f;
    static final float MAX_MAP_SIZE = 5000.0f;
    /** Seconds. */
    static final double RETARGET_TIME = 2.0;
    static final float ZOOM_TIME = 1.0f;

    private MapViewport mViewport;
    /** Metres across, or 0 for none. */
    private float mTarget;
    private double mTargetTime = Double.NaN;

    public MapAutoZoomer(MapViewport viewport) {
        mViewport = viewport;
    }

    /** The next zoom chooses its target at once. */
    public void reset() {
        mTargetTime = Double.NaN;
    }

    /** Lets go of the viewport, which is going. */
    public void destroy() {
        mViewport = null;
    }

    /**
     * @param time seconds, on a clock that only goes forward
     * @param timeInterval seconds since the last frame
     */
    public void performZoom(ActiveGuidanceManager activeGuidanceManager, double time, float timeInterval) {
        if (mViewport == null) {
            return;
        }
        if (Double.isNaN(mTargetTime) || time - mTargetTime >= RETARGET_TIME) {
            mTarget = target(activeGuidanceManager);
            mTargetTime = time;
        }
        if (mTarget > 0) {
            float mapSize = mViewport.getMapSize();
            mViewport.setMapSize(mapSize + (mTarget - mapSize) * Math.min(1.0f, Math.max(0.0f, timeInterval) / ZOOM_TIME));
        }
    }

    private static float target(ActiveGuidanceManager activeGuidanceManager) {
        ActiveGuidanceManager.GuidanceInfo info = new ActiveGuidanceManager.GuidanceInfo();
        activeGuidanceManager.getGuidanceInfo(info);
        try {
            switch (info.getState()) {
                case STATE_NORMAL:
                case STATE_BACK_ON_TRACK:
                case STATE_VIA_POINT_REACHED:
                    break;
                default:
                    return 0.0f;
            }
            MutableLong time = new MutableLong();
            MutableLong distance = new MutableLong();
            info.getTimeAndDistanceToInstruction(info.getNextInstructionIx(), time, distance);
            return Math.max(MIN_MAP_SIZE, Math.min(MAX_MAP_SIZE, 2.0f * distance.mValue));
        } finally {
            info.release();
        }
    }
}
