package com.quanotra.EML.DistributedRoute;

import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

import java.util.List;

/**
 * Stand-in for the engine's DistributedRouteManager: keeps the route shared between the user's
 * devices and whether this device takes part in it. A route started here gets the next sequence
 * number and is stored through the delegate; a stored route that changed elsewhere is handed to the
 * listener as new when its sequence number is higher, or as updated (while taking part) when only
 * its modification time is later. Events reach the listener through the delegate, on the thread the
 * manager is used on (the main thread, as the app does). There is no
 * other device here: nothing arrives but what the app hands in.
 */
public class DistributedRouteManager {

    public enum DeviceType {
        DeviceTypeMobile
    }

    private final IDistributedRouteManagerDelegate.NativeAdapter mDelegate;
    private final IDistributedRouteListener.NativeAdapter mListener;
    private PersistentSharedRoute mRoute;
    private boolean mParticipating;
    private DistributedRouteState mState;
    /** There is no sync server: the tokens and the foreground state are only kept. */
    private String mAuthenticationToken;
    private String mAuthenticationProvider;
    private boolean mApplicationOnForeground;

    /**
     * @param locationResolver the native engine makes the received routes' waypoints with it; the
     *                         stand-in receives none
     * @param sharedRoute the route stored, retained here, or null
     */
    public DistributedRouteManager(IDistributedRouteManagerDelegate.NativeAdapter delegate,
                                   IDistributedRouteListener.NativeAdapter listener,
                                   LocationResolver locationResolver, DeviceType deviceType,
                                   PersistentSharedRoute sharedRoute, boolean participating) {
        mDelegate = delegate;
        mListener = listener;
        if (sharedRoute != null) {
            sharedRoute.retain();
        }
        mRoute = sharedRoute;
        mParticipating = participating;
        mState = state();
    }

    public void participate(boolean participate) {
        mParticipating = participate;
        updateState();
    }

    /** Shares a route started on this device, and takes part in it. */
    public void startNewRoute(PersistentSharedRoute route) {
        List<Location> waypoints = route.getWaypoints();
        int sequenceNumber = Math.max(route.getSequenceNumber(), mRoute == null ? 0 : mRoute.getSequenceNumber()) + 1;
        PersistentSharedRoute shared = PersistentSharedRoute.create(waypoints, route.getWaypointFlags(),
                route.getCompletedWaypoints(), sequenceNumber, route.getPreset());
        for (Location waypoint : waypoints) {
            waypoint.release();
        }
        keep(shared);
        shared.release();
        IDistributedRouteManagerDelegate delegate = mDelegate.getDelegate();
        if (delegate != null) {
            delegate.storeSharedRoute(mRoute);
        }
        participate(true);
    }

    /**
     * The stored shared route has changed, on this device or through a sync; it may be null. The
     * listener is handed the shared route as it stands when the event runs.
     */
    public void persistentSharedRouteObjectChanged(PersistentSharedRoute route) {
        if (route == null) {
            return;
        }
        final boolean isNew = mRoute == null || route.getSequenceNumber() > mRoute.getSequenceNumber();
        boolean isUpdate = !isNew && route.getSequenceNumber() == mRoute.getSequenceNumber()
                && route.getModificationTimestampInMilis() > mRoute.getModificationTimestampInMilis();
        if (isNew || isUpdate) {
            keep(route);
            if (isNew || mParticipating) {
                tell(new Runnable() {
                    @Override
                    public void run() {
                        IDistributedRouteListener listener = mListener.getListener();
                        if (listener != null && mRoute != null && isNew) {
                            listener.onNewPersistentSharedRoute(mRoute);
                        } else if (listener != null && mRoute != null) {
                            listener.onUpdatedPersistentSharedRoute(mRoute);
                        }
                    }
                });
            }
            updateState();
        }
    }

    /** Ends the shared route: all its waypoints count as completed, stored through the delegate. */
    public void completeRoute() {
        if (mRoute == null) {
            return;
        }
        List<Location> waypoints = mRoute.getWaypoints();
        PersistentSharedRoute completed = PersistentSharedRoute.create(waypoints, mRoute.getWaypointFlags(),
                waypoints.size(), mRoute.getSequenceNumber(), mRoute.getPreset());
        for (Location waypoint : waypoints) {
            waypoint.release();
        }
        keep(completed);
        completed.release();
        IDistributedRouteManagerDelegate delegate = mDelegate.getDelegate();
        if (delegate != null) {
            delegate.storeSharedRoute(mRoute);
        }
        updateState();
    }

    public void setAuthenticationTokens(String token, String provider) {
        mAuthenticationToken = token;
        mAuthenticationProvider = provider;
    }

    public void setIsApplicationOnForeground(boolean onForeground) {
        mApplicationOnForeground = onForeground;
    }

    /** Gives back the shared route held. */
    public void release() {
        keep(null);
    }

    private void keep(PersistentSharedRoute route) {
        if (route != null) {
            route.retain();
        }
        if (mRoute != null) {
            mRoute.release();
        }
        mRoute = route;
    }

    private DistributedRouteState state() {
        if (!mParticipating) {
            return DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING;
        }
        List<Location> waypoints = mRoute == null ? null : mRoute.getWaypoints();
        if (waypoints == null) {
            return DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE;
        }
        for (Location waypoint : waypoints) {
            waypoint.release();
        }
        return waypoints.size() > mRoute.getCompletedWaypoints()
                ? DistributedRouteState.DISTRIBUTED_ROUTE_STATE_ACTIVE : DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE;
    }

    private void updateState() {
        final DistributedRouteState state = state();
        if (state != mState) {
            mState = state;
            tell(new Runnable() {
                @Override
                public void run() {
                    IDistributedRouteListener listener = mListener.getListener();
                    if (listener != null) {
                        listener.onStateChange(state);
                    }
                }
            });
        }
    }

    /** Through the delegate, which runs the event on the app's main thread; dropped without one. */
    private void tell(Runnable event) {
        IDistributedRouteManagerDelegate delegate = mDelegate.getDelegate();
        if (delegate != null) {
            delegate.post(event);
        }
    }
}
