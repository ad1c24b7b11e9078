package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.Engine;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.Routing;

/**
 * Shows the engine's active route (the registered route of its active route director), with its manoeuvres,
 * on the map controller's viewport: told of a change on the engine's thread, it replaces the route shown at
 * the next frame ({@link #update()}), and shows it again on each new viewport.
 */
final class MapViewActiveGuidanceListener implements IActiveGuidanceListener {

    private final Engine mEngine;
    private final NativeAdapter mNativeAdapter = new NativeAdapter(this);
    private volatile boolean mChanged = true;
    /** Used on the render thread with the viewport lock held, as are the two below. */
    private MapViewport mViewport;
    private int mRouteId = -1;

    MapViewActiveGuidanceListener(final Engine engine) {
        mEngine = engine;
    }

    @Override
    public void onActiveRouteChange() {
        mChanged = true;
    }

    @Override
    public void notifyCalculationFailure(final RouteDirector director, final Routing.CalcType calcType,
                                         final Routing.CalcError error) {
        mChanged = true;
    }

    @Override
    public NativeAdapter getNativeAdapter() {
        return mNativeAdapter;
    }

    /**
     * The viewport to show the route on, or null when it goes (with what it shows).
     */
    void setViewport(final MapViewport viewport) {
        mViewport = viewport;
        mRouteId = -1;
        mChanged = true;
    }

    /**
     * Shows the active route in place of the one shown, if it changed.
     */
    void update() {
        if (mViewport == null || !mChanged) {
            return;
        }
        mChanged = false;
        if (mRouteId >= 0) {
            mViewport.removeRoute(mRouteId);
            mRouteId = -1;
        }
        final RouteDirector director = mEngine.getActiveGuidanceManager().getActive();
        if (director != null) {
            try {
                final RouteResult route = director.getRegistered();
                if (route != null) {
                    try {
                        mRouteId = mViewport.addRoute(route, MapController.RouteType.MainRoute.ordinal(), false, true);
                    } finally {
                        route.release();
                    }
                }
            } finally {
                director.release();
            }
        }
    }
}
