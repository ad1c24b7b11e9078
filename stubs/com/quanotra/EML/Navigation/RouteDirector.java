package com.quanotra.EML.Navigation;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.MapData;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the engine's RouteDirector: calculates one route (with the id of its place in the
 * preferences) for each preferences it is given, in straight legs from the position through the
 * destinations, and keeps which of them is registered for guidance. The calculation runs on the
 * main thread's looper after the director is made, and tells the listener of each route. The
 * creator holds the first reference.
 */
public class RouteDirector implements ReferenceCountable {

    /** Turns sharper than this, in degrees, are U-turns; gentler than STRAIGHT_TURN, straight on. */
    private static final double UTURN = 150;
    private static final double STRAIGHT_TURN = 30;

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final MapData mMapData;
    private final LocationProvider mLocationProvider;
    private final SmartList<Location> mDestinations = new SmartList<Location>();
    private final List<RouteUserPreferences> mPrefs;
    private final IRouteDirectorListener.NativeAdapter mListener;
    private final Set<Routing.CalcWarning> mDismissed = EnumSet.noneOf(Routing.CalcWarning.class);
    private final Set<Routing.CalcWarning> mNotified = EnumSet.noneOf(Routing.CalcWarning.class);
    private boolean mCancelled;
    private short mRegistered;
    private int mFirstDestination;
    private boolean mCalculated;
    private boolean mReleased;
    private final List<RouteResult> mResults = new ArrayList<RouteResult>();
    private final List<Routing.CalcError> mErrors = new ArrayList<Routing.CalcError>();
    private final List<Set<Routing.CalcWarning>> mWarnings = new ArrayList<Set<Routing.CalcWarning>>();
    /** The guidance this director is active in, told when the calculation ends. */
    ActiveGuidanceManager mGuidance;

    /** Made by the engine's createRouteDirector; the listener may be null. */
    public RouteDirector(MapData mapData, LocationProvider locationProvider, List<Location> destinations,
                         RouteUserPreferencesVector prefs, short registeredRoute, IRouteDirectorListener listener) {
        mMapData = mapData;
        mLocationProvider = locationProvider;
        mDestinations.addAllNonRetained(destinations);
        mPrefs = new ArrayList<RouteUserPreferences>(prefs);
        mRegistered = registeredRoute;
        mListener = listener == null ? null : listener.getNativeAdapter();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                calculate();
            }
        });
    }

    /** Routes from the position to the destinations after the first count of them. */
    public void fastForwardDests(int count) {
        boolean calculated;
        synchronized (this) {
            mFirstDestination = count;
            calculated = mCalculated;
        }
        if (calculated) {
            calculate();
        }
    }

    /** Guidance has reached the first remaining destination, a waypoint: it is no longer remaining. */
    synchronized void passDestination() {
        mFirstDestination++;
    }

    /** Makes this route the one guidance follows. */
    public synchronized void register(short routeId) {
        mRegistered = routeId;
    }

    /** The registered route, retained for the caller; null until it has a path. */
    public synchronized RouteResult getRegistered() {
        RouteResult result = getResult(mRegistered);
        if (result != null) {
            result.retain();
        }
        return result;
    }

    /** The route with this id, held by the director; null until it has a path. */
    public synchronized RouteResult getResult(short routeId) {
        return routeId < mResults.size() ? mResults.get(routeId) : null;
    }

    /** The route's error: CALC_ERROR_NOT_SET while it is calculated and once it has a path. */
    public synchronized Routing.CalcError getCalcError(short routeId, Routing.CalcType calcType) {
        int id = id(routeId, calcType);
        return id < mErrors.size() ? mErrors.get(id) : Routing.CalcError.CALC_ERROR_NOT_SET;
    }

    /** The route's warnings, none until it is calculated. */
    public synchronized Set<Routing.CalcWarning> getCalcWarnings(short routeId, Routing.CalcType calcType) {
        int id = id(routeId, calcType);
        return id < mWarnings.size() ? mWarnings.get(id) : EnumSet.noneOf(Routing.CalcWarning.class);
    }

    public synchronized boolean isWarningStateDismissed(Routing.CalcWarning warning) {
        return mDismissed.contains(warning);
    }

    public synchronized void setWarningStateDismissed(Routing.CalcWarning warning, boolean dismissed) {
        if (dismissed) {
            mDismissed.add(warning);
        } else {
            mDismissed.remove(warning);
        }
    }

    public synchronized boolean isWarningStateNotified(Routing.CalcWarning warning) {
        return mNotified.contains(warning);
    }

    public synchronized void setWarningStateNotified(Routing.CalcWarning warning, boolean notified) {
        if (notified) {
            mNotified.add(warning);
        } else {
            mNotified.remove(warning);
        }
    }

    /** Calculations not yet made are not made. */
    public synchronized void cancelAllCalculations() {
        mCancelled = true;
    }

    /**
     * Copies of the preferences of the registered route, or of every route, that the caller may
     * change.
     */
    public synchronized RouteUserPreferencesVector getPrefs(Routing.CalcType calcType) {
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        for (int i = 0; i < mPrefs.size(); i++) {
            if (calcType == Routing.CalcType.CALC_TYPE_FULL || i == mRegistered) {
                RouteUserPreferences copy = new RouteUserPreferences();
                copy.mPreset = mPrefs.get(i).mPreset;
                prefs.add(copy);
            }
        }
        return prefs;
    }

    /** Whether the registered route is a walk. */
    public synchronized boolean isInPedestrianMode() {
        return mRegistered < mPrefs.size()
                && mPrefs.get(mRegistered).mPreset == RouteUserPreferences.Preset.PRESET_PEDESTRIAN;
    }

    /** The destinations (remaining only: after those fast-forwarded or reached), each retained for the caller. */
    public List<Location> getDestinations(boolean remainingOnly) {
        return getDestinations(remainingOnly, Routing.CalcType.CALC_TYPE_REGISTERED);
    }

    /** Every calculation of a director goes through the same destinations. */
    public synchronized List<Location> getDestinations(boolean remainingOnly, Routing.CalcType calcType) {
        List<Location> destinations = new ArrayList<Location>();
        for (int i = remainingOnly ? mFirstDestination : 0; i < mDestinations.size(); i++) {
            Location destination = mDestinations.get(i);
            destination.retain();
            destinations.add(destination);
        }
        return destinations;
    }

    /** A director through the same remaining destinations with other preferences (the caller's reference). */
    synchronized RouteDirector recalculate(RouteUserPreferences prefs) {
        RouteUserPreferencesVector vector = new RouteUserPreferencesVector();
        vector.add(prefs);
        List<Location> destinations = getDestinations(true);
        RouteDirector director = new RouteDirector(mMapData, mLocationProvider, destinations, vector, (short) 0, null);
        for (Location destination : destinations) {
            destination.release();
        }
        return director;
    }

    /** A registered calculation has only the registered route, of id 0. */
    private int id(short routeId, Routing.CalcType calcType) {
        return calcType == Routing.CalcType.CALC_TYPE_REGISTERED ? mRegistered : routeId;
    }

    synchronized boolean isCalculated() {
        return mCalculated;
    }

    /** Each route in turn, the listener told of it once it is calculated; then the guidance. */
    void calculate() {
        List<GeographicCoord> points = new ArrayList<GeographicCoord>();
        boolean hasPosition;
        synchronized (this) {
            if (mReleased || mCancelled) {
                return;
            }
            clearResults();
            GPSLocation here = mLocationProvider.getLocation();
            hasPosition = here != null;
            if (hasPosition) {
                points.add(here.getPosition());
                here.release();
            }
            for (int i = mFirstDestination; i < mDestinations.size(); i++) {
                points.add(mDestinations.get(i).getPosition());
            }
        }
        IRouteDirectorListener listener = mListener == null ? null : mListener.getListener();
        for (short id = 0; id < mPrefs.size(); id++) {
            Routing.CalcType type = Routing.CalcType.CALC_TYPE_FULL;
            if (listener != null) {
                listener.onRouteCalcStart(type, id);
            }
            synchronized (this) {
                Routing.CalcError error = !hasPosition ? Routing.CalcError.CALC_ERROR_NO_POSITION
                        : onMaps(points) ? Routing.CalcError.CALC_ERROR_NOT_SET : Routing.CalcError.CALC_ERROR_OUTSIDE_MAP;
                Set<Routing.CalcWarning> warnings = EnumSet.noneOf(Routing.CalcWarning.class);
                mErrors.add(error);
                mWarnings.add(warnings);
                mResults.add(error == Routing.CalcError.CALC_ERROR_NOT_SET
                        ? new RouteResult(mPrefs.get(id), points, instructions(points, warnings), getDestinations(true)) : null);
            }
            if (listener != null) {
                listener.onRouteCalcProgress(type, id, (short) 100);
                if (getResult(id) != null) {
                    listener.onPathReady(type, id);
                    listener.onFirstGuidanceReady(type, id);
                }
                listener.onRouteCalcFinished(type, id);
            }
        }
        ActiveGuidanceManager guidance;
        synchronized (this) {
            mCalculated = true;
            guidance = mGuidance;
        }
        if (guidance != null) {
            guidance.calculated(this);
        }
    }

    private boolean onMaps(List<GeographicCoord> points) {
        for (GeographicCoord point : points) {
            boolean on = false;
            for (MapData.MapArea map : mMapData.mMaps) {
                on |= point.getLatitude() >= map.mSouthWest.getLatitude() && point.getLatitude() <= map.mNorthEast.getLatitude()
                        && point.getLongitude() >= map.mSouthWest.getLongitude() && point.getLongitude() <= map.mNorthEast.getLongitude();
            }
            if (!on) {
                return false;
            }
        }
        return true;
    }

    /** An instruction at each point, with the turn made there; a U-turn is warned of. */
    private List<GuidanceInstruction> instructions(List<GeographicCoord> points, Set<Routing.CalcWarning> warnings) {
        List<GuidanceInstruction> instructions = new ArrayList<GuidanceInstruction>();
        int last = points.size() - 1;
        for (int i = 0; i <= last; i++) {
            GuidanceInstruction.Direction direction = GuidanceInstruction.Direction.DIRECTION_STRAIGHT;
            if (i > 0 && i < last) {
                double turn = RouteResult.bearing(points.get(i), points.get(i + 1)) - RouteResult.bearing(points.get(i - 1), points.get(i));
                turn = (turn + 540) % 360 - 180;
                if (Math.abs(turn) >= UTURN) {
                    direction = GuidanceInstruction.Direction.DIRECTION_UTURN;
                    warnings.add(Routing.CalcWarning.CALC_WARNING_GUIDANCE_CONTAINS_U_TURN);
                } else if (Math.abs(turn) > STRAIGHT_TURN) {
                    direction = turn < 0 ? GuidanceInstruction.Direction.DIRECTION_LEFT : GuidanceInstruction.Direction.DIRECTION_RIGHT;
                }
            }
            GuidanceInstruction.Type type = i == 0 ? GuidanceInstruction.Type.TYPE_START
                    : i == last ? GuidanceInstruction.Type.TYPE_DESTINATION : GuidanceInstruction.Type.TYPE_WAYPOINT;
            // Point i + 1 is destination mFirstDestination + i: each instruction names the place
            // its leg leads to, the last one the destination itself.
            instructions.add(new GuidanceInstruction(type, direction, points.get(i),
                    name(mDestinations.get(mFirstDestination + (i < last ? i : i - 1)))));
        }
        return instructions;
    }

    private static String name(Location location) {
        GeographicCoord position = location.getPosition();
        return location.getName() != null ? location.getName()
                : String.format(Locale.US, "%.4f, %.4f", position.getLatitude(), position.getLongitude());
    }

    private void clearResults() {
        for (RouteResult result : mResults) {
            if (result != null) {
                result.release();
            }
        }
        mResults.clear();
        mErrors.clear();
        mWarnings.clear();
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the destinations and routes; a calculation not yet run is dropped. */
    @Override
    public synchronized void release() {
        if (!mRefCount.release()) {
            mReleased = true;
            clearResults();
            mDestinations.release();
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
