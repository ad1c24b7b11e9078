package com.quanotra.EML.DistributedRoute;

import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

/**
 * Stand-in for the engine's IDistributedRouteListener: the app's side, told of shared routes and of
 * the state of its participation. The routes handed on are held by the manager for the call.
 */
public interface IDistributedRouteListener {

    /** The engine's handle on the listener: it reaches the listener until destroyed. */
    final class NativeAdapter {
        private volatile IDistributedRouteListener mListener;

        public NativeAdapter(IDistributedRouteListener listener) {
            mListener = listener;
        }

        public void destroy() {
            mListener = null;
        }

        IDistributedRouteListener getListener() {
            return mListener;
        }
    }

    /** Another route has been shared. */
    void onNewPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute);

    /** The shared route taken part in has changed (for instance, a waypoint was completed). */
    void onUpdatedPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute);

    void onStateChange(DistributedRouteState state);

    /** Events came while the app was in the background; the stand-in keeps no background state and never calls it. */
    void onPendingEventsWhileOnBackground();

    NativeAdapter getNativeAdapter();
}
