package com.quanotra.EML.Navigation;

/**
 * Stand-in for the engine's IRouteDirectorListener: told of the steps of each route's calculation.
 */
public interface IRouteDirectorListener {

    /** The engine's handle on the listener: it reaches the listener until destroyed. */
    final class NativeAdapter {
        private volatile IRouteDirectorListener mListener;

        public NativeAdapter(IRouteDirectorListener listener) {
            mListener = listener;
        }

        public void destroy() {
            mListener = null;
        }

        IRouteDirectorListener getListener() {
            return mListener;
        }
    }

    void onRouteCalcStart(Routing.CalcType calcType, short routeId);

    void onRouteCalcProgress(Routing.CalcType calcType, short routeId, short pct);

    void onPathReady(Routing.CalcType calcType, short routeId);

    void onFirstGuidanceReady(Routing.CalcType calcType, short routeId);

    /** The route has a path, or has failed with an error. */
    void onRouteCalcFinished(Routing.CalcType calcType, short routeId);

    NativeAdapter getNativeAdapter();
}
