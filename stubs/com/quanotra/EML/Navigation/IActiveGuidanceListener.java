package com.quanotra.EML.Navigation;

/**
 * Stand-in for the engine's IActiveGuidanceListener: told when the active route changes (set,
 * calculated, cleared, or its destination reached) and when its calculation fails.
 */
public interface IActiveGuidanceListener {

    /**
     * The engine's handle on the listener, which {@link ActiveGuidanceManager#addListener} takes
     * from {@link #getNativeAdapter()}: it reaches the listener until destroyed.
     */
    final class NativeAdapter {
        private volatile IActiveGuidanceListener mListener;

        public NativeAdapter(IActiveGuidanceListener listener) {
            mListener = listener;
        }

        public void destroy() {
            mListener = null;
        }

        IActiveGuidanceListener getListener() {
            return mListener;
        }
    }

    void onActiveRouteChange();

    void notifyCalculationFailure(RouteDirector director, Routing.CalcType calcType, Routing.CalcError error);

    NativeAdapter getNativeAdapter();
}
