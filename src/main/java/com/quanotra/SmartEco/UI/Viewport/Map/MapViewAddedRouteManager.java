package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The routes and destinations that the app has handed a map controller: each route, held (retained) under an
 * id from 1 until removed, and the destinations are shown on the viewport at its next frame and again on each
 * new viewport.
 */
final class MapViewAddedRouteManager {

    /** A route as added. */
    private static final class AddedRoute {
        final RouteResult mRoute;
        final MapController.RouteType mType;
        final boolean mDimmed;
        final boolean mManeuvers;

        AddedRoute(final RouteResult route, final MapController.RouteType type, final boolean dimmed,
                   final boolean maneuvers) {
            mRoute = route;
            mType = type;
            mDimmed = dimmed;
            mManeuvers = maneuvers;
        }
    }

    private final MapViewInternalState mState;
    /** The routes added and not removed, by id; guarded by this, as are the two below. */
    private final LinkedHashMap<Integer, AddedRoute> mRoutes = new LinkedHashMap<Integer, AddedRoute>();
    private final SmartList<Location> mDestinations = new SmartList<Location>();
    private int mNextId = 1;
    /** The ids on the current viewport of the routes shown on it; used with the viewport lock held. */
    private final HashMap<Integer, Integer> mViewportIds = new HashMap<Integer, Integer>();

    MapViewAddedRouteManager(final MapViewInternalState state) {
        mState = state;
    }

    /**
     * @return the route's id
     */
    int addRoute(final RouteResult routeResult, final MapController.RouteType routeType, final boolean dimmed,
                 final boolean withManeuvers) {
        final int id;
        synchronized (this) {
            id = mNextId++;
            routeResult.retain();
            mRoutes.put(id, new AddedRoute(routeResult, routeType, dimmed, withManeuvers));
        }
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                synchronized (MapViewAddedRouteManager.this) {
                    // not if removed meanwhile, or shown already by a new viewport
                    final AddedRoute route = mRoutes.get(id);
                    if (route != null && !mViewportIds.containsKey(id)) {
                        mViewportIds.put(id, show(viewport, route));
                    }
                }
            }
        });
        return id;
    }

    void removeRoute(final int id) {
        synchronized (this) {
            final AddedRoute route = mRoutes.remove(id);
            if (route != null) {
                route.mRoute.release();
            }
        }
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                final Integer viewportId = mViewportIds.remove(id);
                if (viewportId != null) {
                    viewport.removeRoute(viewportId);
                }
            }
        });
    }

    /**
     * The places that the routes lead to, in place of those before; the list stays the caller's.
     */
    void setDestinations(final SmartList<Location> destinations) {
        synchronized (this) {
            mDestinations.release();
            mDestinations.addAllNonRetained(destinations);
        }
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                setAllDestinations(viewport);
            }
        });
    }

    /**
     * Shows the routes on a new viewport. Caller holds the viewport lock.
     */
    synchronized void addAllRoutes(final MapViewport viewport) {
        for (Map.Entry<Integer, AddedRoute> entry : mRoutes.entrySet()) {
            mViewportIds.put(entry.getKey(), show(viewport, entry.getValue()));
        }
    }

    /**
     * Caller holds the viewport lock.
     */
    synchronized void setAllDestinations(final MapViewport viewport) {
        viewport.setDestinations(mDestinations);
    }

    /**
     * Takes the routes off a viewport that goes. Caller holds the viewport lock.
     */
    void removeAllRoutes(final MapViewport viewport) {
        for (Integer viewportId : mViewportIds.values()) {
            viewport.removeRoute(viewportId);
        }
        mViewportIds.clear();
    }

    /**
     * Gives back the routes and destinations held.
     */
    synchronized void destroy() {
        for (AddedRoute route : mRoutes.values()) {
            route.mRoute.release();
        }
        mRoutes.clear();
        mDestinations.release();
    }

    private static int show(final MapViewport viewport, final AddedRoute route) {
        return viewport.addRoute(route.mRoute, route.mType.ordinal(), route.mDimmed, route.mManeuvers);
    }
}
