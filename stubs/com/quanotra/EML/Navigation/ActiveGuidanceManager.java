package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine's ActiveGuidanceManager: guides along the registered route of the active
 * route director, following each position the engine's LocationProvider takes. It is calculating
 * until the route has a path; then it heads for the next instruction's point, which counts as
 * reached within {@link #ARRIVAL_DISTANCE}: a waypoint, or the destination, where guidance stays
 * until the route is cleared. Farther than {@link #OFF_ROUTE_DISTANCE} from the leg it is off the
 * route, and on the first position back it is back on track. Without a position the route waits
 * for one (location unknown) and is calculated from it. Listeners are told when the active
 * route is set, calculated, cleared or fails, and when a waypoint (then no longer among the
 * director's remaining destinations) or the destination is reached.
 */
public class ActiveGuidanceManager {

    /** Metres. */
    static final double ARRIVAL_DISTANCE = 20;
    static final double OFF_ROUTE_DISTANCE = 50;

    /**
     * The guidance states, in the engine's order (InteractivityMediator counts ordinals 1 and 9 as
     * calculating). The stand-in has no pause, traffic or heading rules: it never gives PAUSED,
     * UTURN_REQUIRED or TRAFFIC_DETOUR.
     */
    public enum State {
        STATE_INACTIVE,
        STATE_CALCULATING,
        STATE_NORMAL,
        STATE_PAUSED,
        STATE_LOCATION_UNKNOWN,
        STATE_LEFT_ROUTE,
        STATE_BACK_ON_TRACK,
        STATE_UTURN_REQUIRED,
        STATE_VIA_POINT_REACHED,
        STATE_TRAFFIC_DETOUR,
        STATE_DESTINATION_REACHED
    }

    /**
     * What guidance stands at, as {@link #getGuidanceInfo} last filled it in: the state, the
     * route's instructions and the time and distance from the position to each instruction still
     * ahead. The next instruction is the first one ahead; the start's instruction has index 0.
     */
    public static final class GuidanceInfo {
        private State mState = State.STATE_INACTIVE;
        private int mHighlightedInstructionIx = -1;
        private long mNextInstructionIx;
        private final List<GuidanceInstruction> mInstructions = new ArrayList<GuidanceInstruction>();
        private long[] mTimes = new long[0];
        private long[] mDistances = new long[0];

        public State getState() {
            return mState;
        }

        /** Marks the instruction that the user picked (the renderer is not rebuilt: it is kept). */
        public void highlightInstruction(int ix) {
            mHighlightedInstructionIx = ix;
        }

        public long getNextInstructionIx() {
            return mNextInstructionIx;
        }

        public long getInstructionCount() {
            return mInstructions.size();
        }

        /** The instruction, retained for the caller, or null outside the route. */
        public GuidanceInstruction getInstruction(long ix) {
            if (ix < 0 || ix >= mInstructions.size()) {
                return null;
            }
            GuidanceInstruction instruction = mInstructions.get((int) ix);
            instruction.retain();
            return instruction;
        }

        /** Seconds and metres from the position; 0 for an instruction passed or outside the route. */
        public void getTimeAndDistanceToInstruction(long ix, MutableLong time, MutableLong distance) {
            boolean ahead = ix >= mNextInstructionIx && ix < mDistances.length;
            time.mValue = ahead ? mTimes[(int) ix] : 0;
            distance.mValue = ahead ? mDistances[(int) ix] : 0;
        }

        /** Gives back the instructions held. */
        public void release() {
            for (GuidanceInstruction instruction : mInstructions) {
                instruction.release();
            }
            mInstructions.clear();
        }
    }

    private final LocationProvider mLocationProvider;
    private final List<IActiveGuidanceListener.NativeAdapter> mListeners =
            new CopyOnWriteArrayList<IActiveGuidanceListener.NativeAdapter>();
    private RouteDirector mActive;
    private RouteResult mRoute;
    private int mNext;
    private State mState = State.STATE_INACTIVE;
    private boolean mPaused;
    private boolean mSpeakRoadName = true;
    private Config mConfig = new Config();

    /** What guidance may do. */
    public static final class Config {
        /** Whether guidance along a route is allowed (the app sets it from the navigation licence). */
        public boolean mActiveGuidanceAllowed;
    }

    public ActiveGuidanceManager(LocationProvider locationProvider) {
        mLocationProvider = locationProvider;
    }

    public void addListener(IActiveGuidanceListener listener) {
        mListeners.add(listener.getNativeAdapter());
    }

    public void removeListener(IActiveGuidanceListener listener) {
        mListeners.remove(listener.getNativeAdapter());
    }

    /** Guides along the director's registered route (retaining the director), or stops with null. */
    public void setActive(RouteDirector director) {
        synchronized (this) {
            if (mActive != null) {
                clear();
            }
            if (director != null) {
                director.retain();
                director.mGuidance = this;
                mActive = director;
                mState = State.STATE_CALCULATING;
            }
        }
        if (director != null && director.isCalculated()) {
            calculated(director);
        } else {
            tellRouteChanged();
        }
    }

    /** The active director, retained for the caller, or null. */
    public synchronized RouteDirector getActive() {
        if (mActive != null) {
            mActive.retain();
        }
        return mActive;
    }

    public synchronized State getState() {
        return mState;
    }

    public synchronized void getGuidanceInfo(GuidanceInfo info) {
        info.release();
        info.mState = mState;
        info.mNextInstructionIx = mNext;
        int count = mRoute == null ? 0 : mRoute.mInstructions.size();
        info.mTimes = new long[count];
        info.mDistances = new long[count];
        GPSLocation here = mLocationProvider.getLocation();
        for (int i = 0; i < count; i++) {
            GuidanceInstruction instruction = mRoute.mInstructions.get(i);
            instruction.retain();
            info.mInstructions.add(instruction);
            if (i >= mNext && here != null) {
                double metres = RouteResult.metres(here.getPosition(), mRoute.mPoints.get(mNext))
                        + mRoute.mDistances[i] - mRoute.mDistances[mNext];
                info.mDistances[i] = Math.round(metres);
                info.mTimes[i] = mRoute.seconds(metres);
            }
        }
        if (here != null) {
            here.release();
        }
    }

    /** The engine calls this with each position its LocationProvider takes. */
    public void followPosition() {
        RouteDirector waiting;
        synchronized (this) {
            waiting = mRoute == null && mState == State.STATE_LOCATION_UNKNOWN ? mActive : null;
        }
        if (waiting != null) {
            waiting.calculate();
            return;
        }
        synchronized (this) {
            if (mRoute == null || mPaused || mState == State.STATE_DESTINATION_REACHED) {
                return;
            }
            follow();
            if (mState != State.STATE_DESTINATION_REACHED && mState != State.STATE_VIA_POINT_REACHED) {
                return;
            }
        }
        tellRouteChanged();
    }

    /** Sets the state from the position. */
    private void follow() {
        GPSLocation here = mLocationProvider.getLocation();
        if (here == null) {
            mState = State.STATE_LOCATION_UNKNOWN;
            return;
        }
        GeographicCoord position = here.getPosition();
        here.release();
        if (RouteResult.metres(position, mRoute.mPoints.get(mNext)) <= ARRIVAL_DISTANCE) {
            if (mNext == mRoute.mPoints.size() - 1) {
                mState = State.STATE_DESTINATION_REACHED;
            } else {
                mState = State.STATE_VIA_POINT_REACHED;
                mNext++;
                mActive.passDestination();
            }
        } else if (RouteResult.metresFromLeg(position, mRoute.mPoints.get(mNext - 1), mRoute.mPoints.get(mNext)) > OFF_ROUTE_DISTANCE) {
            mState = State.STATE_LEFT_ROUTE;
        } else {
            mState = mState == State.STATE_LEFT_ROUTE ? State.STATE_BACK_ON_TRACK : State.STATE_NORMAL;
        }
    }

    /**
     * The director's calculation has ended: guidance starts, or fails and stops (prohibited while the
     * config does not allow guidance).
     */
    void calculated(RouteDirector director) {
        Routing.CalcError error;
        synchronized (this) {
            if (director != mActive) {
                return;
            }
            error = director.getCalcError((short) 0, Routing.CalcType.CALC_TYPE_REGISTERED);
            if (error == Routing.CalcError.CALC_ERROR_NO_POSITION) {
                // Guidance waits for a position (a route resumed at a start before the first fix).
                mState = State.STATE_LOCATION_UNKNOWN;
                return;
            }
            if (error == Routing.CalcError.CALC_ERROR_NOT_SET && !mConfig.mActiveGuidanceAllowed) {
                // Guidance needs the navigation licence, which the app puts in the config.
                error = Routing.CalcError.CALC_ERROR_PROHIBITED;
            }
            if (error == Routing.CalcError.CALC_ERROR_NOT_SET) {
                if (mRoute != null) {
                    mRoute.release();
                }
                mRoute = director.getRegistered();
                mNext = 1;
                follow();
            } else {
                director.retain();
                clear();
            }
        }
        if (error != Routing.CalcError.CALC_ERROR_NOT_SET) {
            for (IActiveGuidanceListener.NativeAdapter adapter : mListeners) {
                IActiveGuidanceListener listener = adapter.getListener();
                if (listener != null) {
                    listener.notifyCalculationFailure(director, Routing.CalcType.CALC_TYPE_REGISTERED, error);
                }
            }
            director.release();
        }
        tellRouteChanged();
    }

    private void clear() {
        if (mRoute != null) {
            mRoute.release();
            mRoute = null;
        }
        mActive.mGuidance = null;
        mActive.release();
        mActive = null;
        mState = State.STATE_INACTIVE;
    }

    private void tellRouteChanged() {
        for (IActiveGuidanceListener.NativeAdapter adapter : mListeners) {
            IActiveGuidanceListener listener = adapter.getListener();
            if (listener != null) {
                listener.onActiveRouteChange();
            }
        }
    }

    /** A copy of the configuration, to change and hand back to setConfig. */
    public synchronized Config getConfig() {
        Config config = new Config();
        config.mActiveGuidanceAllowed = mConfig.mActiveGuidanceAllowed;
        return config;
    }

    public synchronized void setConfig(Config config) {
        mConfig = new Config();
        mConfig.mActiveGuidanceAllowed = config.mActiveGuidanceAllowed;
    }

    /** Paused guidance (STATE_PAUSED) does not follow the positions until it is resumed. */
    public synchronized void pause() {
        mPaused = true;
        if (mRoute != null && mState != State.STATE_DESTINATION_REACHED) {
            mState = State.STATE_PAUSED;
        }
    }

    /** Guidance follows the positions again, from where the vehicle is now. */
    public void resume() {
        synchronized (this) {
            mPaused = false;
            if (mState == State.STATE_PAUSED) {
                mState = State.STATE_NORMAL;
            }
        }
        followPosition();
    }

    /** Whether spoken instructions name the road (there is no speech: the setting is kept). */
    public synchronized void setSpeakRoadName(boolean speakRoadName) {
        mSpeakRoadName = speakRoadName;
    }

    /**
     * Recalculates the active route to its remaining destinations with these preferences and
     * guides along the new route, which is returned with a reference for the caller; null when no
     * route is active.
     */
    public RouteDirector startRecalcWithPrefs(RouteUserPreferences prefs) {
        RouteDirector active = getActive();
        if (active == null) {
            return null;
        }
        RouteDirector director = active.recalculate(prefs);
        active.release();
        setActive(director);
        return director;
    }
}
