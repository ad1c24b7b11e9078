package com.quanotra.SmartEco.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.Persistence.ReferenceCount;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Calculates the route options of a routing screen: a route for each option that its view
 * calculates, from the position through the destinations, with the errors and warnings to show
 * for the current option, and makes the chosen one the active route. Reference counted, so that
 * the screen's ObjectSaver keeps it (and its view) across a configuration change.
 */
public final class RouteCalcHandler implements ReferenceCountable {

    /** The user went on after a warning: it is dismissed for the route. */
    public static final int RESULT_NOTIFICATION_CONTINUE = 1;

    /** The route options. */
    public enum RouteOptType {
        Fastest,
        Shortest,
        LeastFreeways,
        Pedestrian,
        /** The route being driven, which has no preset: a handler may show it, never calculates it. */
        Active;

        public static EnumSet<RouteOptType> all() {
            return EnumSet.allOf(RouteOptType.class);
        }

        public static EnumSet<RouteOptType> car() {
            return EnumSet.of(Fastest, Shortest, LeastFreeways, Active);
        }

        public static EnumSet<RouteOptType> ped() {
            return EnumSet.of(Pedestrian, Active);
        }

        /** A copy of the options without Active. */
        public static EnumSet<RouteOptType> noActive(EnumSet<RouteOptType> options) {
            EnumSet<RouteOptType> copy = EnumSet.copyOf(options);
            copy.remove(Active);
            return copy;
        }
    }

    /** The screen showing the options; the handler calls it on the UI thread through runOnUiThread. */
    public interface IRouteCalcView {
        /** The map the routes are shown on, or null while there is none. */
        MapController getMapController();

        EnumSet<RouteOptType> getCalculatedPresets();

        /** The options whose routes the map is to show all of. */
        EnumSet<RouteOptType> getRectPresets();

        EnumSet<RouteOptType> getVisiblePresets();

        void runOnUiThread(Runnable action);

        /** The current option's route has been calculated. */
        void updateCurrentPreset();

        /** Another option's route has been calculated. */
        void updateBackgroundPreset();

        /** The area the routes of the rect options cover, or null when none has a path. */
        void notifyRouteCalcRectChange(GeographicRect rect);

        RouteUserPreferences getDefaultRoutePreferences(SharedPreferences settings);

        Intent getCalcErrorIntent(Activity sourceActivity, Routing.CalcError errorInfo);

        Intent getCalcWarningIntent(Activity sourceActivity, Routing.CalcWarning warnInfo);

        /** The warning of a message intent, or null for an error's. */
        Routing.CalcWarning getCalcWarningFromIntent(Intent data);

        IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater();
    }

    /** Shows how far each route's map data has been downloaded. */
    public interface IRouteCacheDownloadProgressUpdater {
        void setRouteResult(RouteOptType routeOpt, RouteResult routeResult);

        void start();
    }

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final boolean mShowActive;
    private final EnumSet<RouteOptType> mOptions;
    private RouteOptType mCurrentOpt;
    private Engine mEngine;
    private IRouteCalcView mView;
    private final SmartList<Location> mDestinations = new SmartList<Location>();
    private RouteDirector mRouteDirector;
    private Listener mListener;
    /** The options that mRouteDirector calculates, at the ids of their routes. */
    private List<RouteOptType> mRouteOpts = Collections.emptyList();
    /** The errors and warnings handed out as messages, for each option. */
    private final EnumSet<RouteOptType> mErrorsShown = EnumSet.noneOf(RouteOptType.class);
    private final Map<RouteOptType, EnumSet<Routing.CalcWarning>> mWarningsShown =
            new EnumMap<RouteOptType, EnumSet<Routing.CalcWarning>>(RouteOptType.class);
    /** The map that updateMapRoutes last showed routes on, and their ids on it. */
    private MapController mMapController;
    private final List<Integer> mMapRouteIds = new ArrayList<Integer>();

    /**
     * @param currentOpt the option selected first
     * @param showActive whether the Active option is the engine's active route
     * @param options the options the handler may calculate
     */
    public RouteCalcHandler(RouteOptType currentOpt, boolean showActive, EnumSet<RouteOptType> options) {
        mCurrentOpt = currentOpt;
        mShowActive = showActive;
        mOptions = EnumSet.copyOf(options);
    }

    /** The preset of a calculated option; null for Active. */
    public static RouteUserPreferences.Preset getPreset(RouteOptType opt) {
        switch (opt) {
            case Fastest:
                return RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
            case Shortest:
                return RouteUserPreferences.Preset.PRESET_CAR_SHORTEST;
            case LeastFreeways:
                return RouteUserPreferences.Preset.PRESET_AVOID_FREEWAYS;
            case Pedestrian:
                return RouteUserPreferences.Preset.PRESET_PEDESTRIAN;
            default:
                return null;
        }
    }

    public synchronized void setEngineAndView(Engine engine, IRouteCalcView view) {
        mEngine = engine;
        mView = view;
    }

    public synchronized IRouteCalcView getRouteCalcView() {
        return mView;
    }

    public synchronized RouteOptType getCurrentOpt() {
        return mCurrentOpt;
    }

    public synchronized void setRouteOpt(RouteOptType opt) {
        mCurrentOpt = opt;
    }

    /** The director calculating the options, held by the handler; null before the first calculation. */
    public synchronized RouteDirector getRouteDirector() {
        return mRouteDirector;
    }

    /**
     * Calculates the view's options through the destinations, unless they are being calculated
     * already: a calculation runs for other destinations or options only.
     */
    public synchronized void restartRoutesIfRequired(SmartList<Location> destinations, SharedPreferences settings) {
        List<RouteOptType> opts = new ArrayList<RouteOptType>(RouteOptType.noActive(mView.getCalculatedPresets()));
        opts.retainAll(mOptions);
        if (mRouteDirector != null && opts.equals(mRouteOpts) && samePlaces(destinations)) {
            return;
        }
        if (mRouteDirector != null) {
            mListener.mAdapter.destroy();
            mRouteDirector.release();
        }
        mDestinations.release();
        mDestinations.addAllNonRetained(destinations);
        mRouteOpts = Collections.unmodifiableList(opts);
        mErrorsShown.clear();
        mWarningsShown.clear();
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        for (RouteOptType opt : opts) {
            RouteUserPreferences pref = mView.getDefaultRoutePreferences(settings);
            pref.mPreset = getPreset(opt);
            prefs.add(pref);
        }
        mListener = new Listener(mRouteOpts);
        mRouteDirector = mEngine.createRouteDirector(mDestinations, prefs,
                (short) Math.max(0, opts.indexOf(mCurrentOpt)), mListener);
    }

    /**
     * The option's route, held by the handler (or, for Active, by the engine); null while it is
     * calculated, when it failed, and for an option not calculated.
     */
    public synchronized RouteResult getResult(RouteOptType opt) {
        if (opt == RouteOptType.Active) {
            return mShowActive && mEngine != null ? activeRoute() : null;
        }
        int id = mRouteOpts.indexOf(opt);
        return id < 0 ? null : mRouteDirector.getResult((short) id);
    }

    public synchronized boolean doesCurrentHaveError() {
        return error(mCurrentOpt) != Routing.CalcError.CALC_ERROR_NOT_SET;
    }

    public synchronized boolean isCurrentCalculatingPath() {
        return mRouteOpts.contains(mCurrentOpt) && getResult(mCurrentOpt) == null && !doesCurrentHaveError();
    }

    /** Metres, or -1 without a route. */
    public synchronized long getCurrentDistance() {
        RouteResult result = getResult(mCurrentOpt);
        return result == null ? -1 : result.getDistance();
    }

    /** The arrival time in milliseconds since 1970 if the route were started now, or -1 without a route. */
    public synchronized long getCurrentETA() {
        RouteResult result = getResult(mCurrentOpt);
        return result == null ? -1 : System.currentTimeMillis() + result.getTime() * 1000;
    }

    /** Makes the option's route the engine's active route; for Active, the active route stays. */
    public synchronized void choosePresetAndActivate(RouteOptType opt) {
        int id = mRouteOpts.indexOf(opt);
        if (id >= 0) {
            mRouteDirector.register((short) id);
            mEngine.getActiveGuidanceManager().setActive(mRouteDirector);
        }
    }

    /**
     * The next message for the current option, once each: its error, else each warning not yet
     * dismissed. Null when there is none.
     */
    public synchronized Intent getPendingMessageIntent(Activity activity) {
        Routing.CalcError error = error(mCurrentOpt);
        if (error != Routing.CalcError.CALC_ERROR_NOT_SET) {
            return mErrorsShown.add(mCurrentOpt) ? mView.getCalcErrorIntent(activity, error) : null;
        }
        int id = mRouteOpts.indexOf(mCurrentOpt);
        if (id >= 0) {
            if (!mWarningsShown.containsKey(mCurrentOpt)) {
                mWarningsShown.put(mCurrentOpt, EnumSet.noneOf(Routing.CalcWarning.class));
            }
            for (Routing.CalcWarning warning : mRouteDirector.getCalcWarnings((short) id, Routing.CalcType.CALC_TYPE_FULL)) {
                if (!mRouteDirector.isWarningStateDismissed(warning) && mWarningsShown.get(mCurrentOpt).add(warning)) {
                    return mView.getCalcWarningIntent(activity, warning);
                }
            }
        }
        return null;
    }

    /** The user's answer to a message; going on dismisses its warning for the routes. */
    public synchronized void handleWarningResult(int result, Intent data) {
        Routing.CalcWarning warning = mView.getCalcWarningFromIntent(data);
        if (result == RESULT_NOTIFICATION_CONTINUE && warning != null && mRouteDirector != null) {
            mRouteDirector.setWarningStateDismissed(warning, true);
        }
    }

    /**
     * Shows the routes of the view's visible options on its map, in place of those shown before: the
     * current option's as the main route, the others dimmed as alternatives (three at most).
     */
    public synchronized void updateMapRoutes() {
        for (int id : mMapRouteIds) {
            mMapController.removeRoute(id);
        }
        mMapRouteIds.clear();
        mMapController = mView.getMapController();
        if (mMapController == null) {
            return;
        }
        MapController.RouteType[] alternatives = {MapController.RouteType.AltRoute1,
            MapController.RouteType.AltRoute2, MapController.RouteType.AltRoute3};
        int alternative = 0;
        for (RouteOptType opt : mView.getVisiblePresets()) {
            RouteResult result = getResult(opt);
            if (result != null && opt == mCurrentOpt) {
                mMapRouteIds.add(mMapController.addRoute(result, MapController.RouteType.MainRoute, false));
            } else if (result != null && alternative < alternatives.length) {
                mMapRouteIds.add(mMapController.addRoute(result, alternatives[alternative++], true));
            }
        }
    }

    /**
     * Forgets the messages handed out, so that the screen shows those still standing again (a
     * warning gone on with stays dismissed).
     */
    public synchronized void clear() {
        mErrorsShown.clear();
        mWarningsShown.clear();
    }

    private Routing.CalcError error(RouteOptType opt) {
        int id = mRouteOpts.indexOf(opt);
        return id < 0 ? Routing.CalcError.CALC_ERROR_NOT_SET : mRouteDirector.getCalcError((short) id, Routing.CalcType.CALC_TYPE_FULL);
    }

    private RouteResult activeRoute() {
        RouteDirector active = mEngine.getActiveGuidanceManager().getActive();
        RouteResult result = active == null ? null : active.getRegistered();
        if (result != null) {
            result.release();
        }
        if (active != null) {
            active.release();
        }
        return result;
    }

    private boolean samePlaces(List<Location> destinations) {
        if (destinations.size() != mDestinations.size()) {
            return false;
        }
        for (int i = 0; i < destinations.size(); i++) {
            GeographicCoord a = destinations.get(i).getPosition();
            GeographicCoord b = mDestinations.get(i).getPosition();
            if (a.getLatitude() != b.getLatitude() || a.getLongitude() != b.getLongitude()) {
                return false;
            }
        }
        return true;
    }

    /** The area of the rect options' routes; null when none of them has a path. */
    private GeographicRect rect() {
        GeographicRect rect = null;
        for (RouteOptType opt : mView.getRectPresets()) {
            RouteResult result = getResult(opt);
            if (result != null) {
                if (rect == null) {
                    rect = new GeographicRect();
                }
                for (GeographicCoord point : result.getPathPoints(null)) {
                    rect.expandToIncludeCoord(point);
                }
            }
        }
        return rect;
    }

    /** Hands each route of one calculation to the view once it is calculated, and their area once. */
    private final class Listener implements IRouteDirectorListener {
        final NativeAdapter mAdapter = new NativeAdapter(this);
        private final List<RouteOptType> mOpts;
        private boolean mRectNotified;

        Listener(List<RouteOptType> opts) {
            mOpts = opts;
        }

        @Override
        public void onRouteCalcStart(Routing.CalcType calcType, short routeId) {
        }

        @Override
        public void onRouteCalcProgress(Routing.CalcType calcType, short routeId, short pct) {
        }

        @Override
        public void onPathReady(Routing.CalcType calcType, short routeId) {
        }

        @Override
        public void onFirstGuidanceReady(Routing.CalcType calcType, short routeId) {
        }

        @Override
        public void onRouteCalcFinished(Routing.CalcType calcType, short routeId) {
            final RouteOptType opt = mOpts.get(routeId);
            final IRouteCalcView view = getRouteCalcView();
            if (view == null) {
                return;
            }
            view.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RouteResult result = getResult(opt);
                    if (result != null) {
                        view.getCacheDownloadProgressUpdater().setRouteResult(opt, result);
                        view.getCacheDownloadProgressUpdater().start();
                    }
                    if (opt == getCurrentOpt()) {
                        view.updateCurrentPreset();
                    } else {
                        view.updateBackgroundPreset();
                    }
                    if (!mRectNotified && view.getRectPresets().contains(opt) && rectOptsCalculated(view)) {
                        mRectNotified = true;
                        view.notifyRouteCalcRectChange(rect());
                    }
                }
            });
        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mAdapter;
        }

        private boolean rectOptsCalculated(IRouteCalcView view) {
            synchronized (RouteCalcHandler.this) {
                for (RouteOptType opt : view.getRectPresets()) {
                    if (mOpts.contains(opt) && getResult(opt) == null && error(opt) == Routing.CalcError.CALC_ERROR_NOT_SET) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the destinations and the director, whose routes the view hears of no more. */
    @Override
    public synchronized void release() {
        if (!mRefCount.release()) {
            if (mRouteDirector != null) {
                mListener.mAdapter.destroy();
                mRouteDirector.release();
                mRouteDirector = null;
                mRouteOpts = Collections.emptyList();
            }
            mDestinations.release();
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
