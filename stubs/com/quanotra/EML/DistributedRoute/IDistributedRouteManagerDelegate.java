package com.quanotra.EML.DistributedRoute;

import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

/**
 * Stand-in for the engine's IDistributedRouteManagerDelegate: what the distributed route manager
 * needs of the platform, that is, its events run on the app's main thread and the shared route
 * kept where the app stores it.
 */
public interface IDistributedRouteManagerDelegate {

    /** The engine's handle on the delegate: it reaches the delegate until destroyed. */
    final class NativeAdapter {
        private volatile IDistributedRouteManagerDelegate mDelegate;

        public NativeAdapter(IDistributedRouteManagerDelegate delegate) {
            mDelegate = delegate;
        }

        public void destroy() {
            mDelegate = null;
        }

        IDistributedRouteManagerDelegate getDelegate() {
            return mDelegate;
        }
    }

    /** Runs one of the manager's events for its listener. */
    void post(Runnable event);

    /** Stores the shared route as the manager now has it. */
    void storeSharedRoute(PersistentSharedRoute route);

    NativeAdapter getNativeAdapter();
}
