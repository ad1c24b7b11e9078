/*
 * Runs one background scheduler thread that decides when the registered map view should render its
 * next frame and when queued rolodex updates should be handed to the main thread. All of these
 * decisions are made while holding the lock of a shared pending-state object. Public calls from
 * UI, GL and engine callbacks change that state (touch boost, thumb transitions, immediate frame
 * requests, route calculation, important tasks) and call notifyAll so the waiting scheduler
 * re-evaluates at once. Frame pacing follows a desired frame time chosen by calcDesiredFrameTime,
 * and non-urgent rolodex updates are held back while a rolodex rolls, a thumb transition runs or
 * the map is boosted. Rolls that an update starts are tracked through rolodex listener callbacks,
 * and a system roll is abandoned if it has not finished after 1500 ms.
 */
package com.quanotra.SmartEco.InteractivityMediator;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quanotra.EML.Engine;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.RolodexListener;
import com.quanotra.SmartEco.UI.Viewport.SurfaceViewMGL;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The single process-wide instance acts as the Rolodex roll scheduler and also listens to rolodex
 * roll events and to active guidance route changes.
 */
public class InteractivityMediator extends Rolodex.RolodexRollScheduler
        implements RolodexListener, IActiveGuidanceListener {

    static final String TAG = "InteractivityMediator";

    static final boolean LOG_USERI_EVENTS = false;
    static final boolean LOG_FRAMERENDER_EVENTS = false;
    static final boolean LOG_ROLO_EVENTS = false;
    static final boolean LOG_ACTIVE_ROUTE = false;
    static final boolean LOG_ROLO_QUEUE = false;

    // Defines the max roll time we wait before treating a roll as too long
    final static long TOO_LONG_ROLL_TIME = 1500; // ms

    // Defines whether we monitor Rolodex's roll starting/ending to make sure it isn't "too long"
    final static boolean DETECT_TOO_LONG_ROLLS = true;

    // Defines whether to update all pending rolodexes or only the key ones
    final static boolean UPDATE_ALL_PENDING_ROLODEXES = true;

    /**
     * Decides whether mPerformanceStats is created; with false it stays null.
     */
    static final boolean PERF_LOG = false;

    /**
     * Open means the current view has no frame under way, Drawing lasts from startFrameDraw until
     * notifyFrameDrawComplete, and Completed follows that call. While Drawing, no new frame is
     * started and no non-urgent rolodex update is chosen.
     */
    private enum FrameDrawStatus {
        Open, Drawing, Completed;
    }

    private enum OperationPerformed {
        FrameUpdate, RolodexUpdate
    }

    /**
     * Records the last action the scheduler thread took, so that a normal frame and a rolodex
     * update that are due together take turns. It starts as FrameUpdate, so the first such contest
     * goes to the rolodex update.
     */
    private OperationPerformed mLastUpdatePerformed = OperationPerformed.FrameUpdate;


    /**
     * The desired frame interval is 200 ms when idle, 33 ms during map interaction, and 500 ms
     * while a route is being calculated or an important task runs.
     */
    final static long DEFAULT_DESIRED_FRAME_TIME = 200; // ms
    final static long ACTIVE_ROUTE_CALC_FRAME_TIME = 500;
    final static long USER_MAP_INTERACION_DESIRED_FRAME_TIME = 33; // ms
    final static long IMPORTANT_TASK_FRAME_TIME = 500; // ms

    /* keep gl thread at this priority after frame draw complete */
    final static ITaskExecutor.Priority DEFAULT_GL_PRIORITY = ITaskExecutor.Priority.PRIORITY_NORMAL;

    /* use this priority during user map interaction and immediate frames */
    final static ITaskExecutor.Priority USER_MAP_INTERACTION_GL_PRIORITY = ITaskExecutor.Priority.PRIORITY_HIGH;

    /**
     * Created eagerly at class load, so its constructor starts the scheduler thread then;
     * getInstance also uses it as a lock.
     */
    static final InteractivityMediator mInstance = new InteractivityMediator();

    UIEventSchedulerTask mUIEventSchedulerTask;
    /**
     * The view that frames are scheduled for; while it is null, evaluateFrameDraw and
     * startFrameDraw do nothing.
     */
    SurfaceViewMGL mView;

    /**
     * Scheduler state shared by the scheduler thread, the main thread and GL or engine callbacks,
     * accessed while holding this object's monitor. It is also the object the scheduler waits on,
     * so any change that may allow an earlier action is followed by notifyAll.
     */
    static class PendingSchedulerState {

        /**
         * True from the moment the scheduler posts mRolodexUpdateRunnable until that runnable
         * returns; it stops a second post and blocks normal frame evaluation in the meantime.
         */
        boolean mWaitingForRolodexUpdate;

        FrameDrawStatus mFrameDrawStatus = FrameDrawStatus.Open;
        long mTimeFrameRequested = Long.MIN_VALUE;

        /**
         * A one-shot timer that the scheduler loop checks on each pass instead of posting to a
         * handler; mTime is in SystemClock.uptimeMillis units.
         */
        static class DelayedEvent {
            boolean mActive;
            long mTime;
        }

        /**
         * Pending end of a touch boost; endUserInteraction arms it, and endTouchBoost or
         * startUserInteraction(true) disarms it.
         */
        final DelayedEvent mEndTouchBoostEvent = new DelayedEvent();

        /**
         * Updated by onActiveRouteChange; while true, frames slow to 500 ms unless boosted and
         * non-urgent rolodex updates wait.
         */
        boolean mActiveGuidanceManagerCalculating;
        boolean mImportantEMLTask;
        /**
         * Copied from mImmediateFrameRequested on each pass where no frame is drawing. It decides
         * whether the GL thread is boosted for the draw and lowered again in
         * notifyFrameDrawComplete.
         */
        boolean mCurrentFrameIsImmediate;
        /**
         * Starts true, so the first pass marks a frame draw; startFrameDraw ignores it if no view
         * is set yet.
         */
        boolean mImmediateFrameRequested = true;

        /**
         * Updates that are ready to run on the main thread; when the priority of its head is 10 or
         * more, the update counts as urgent.
         */
        final RolodexUpdateQueue mPendingUpdates = new RolodexUpdateQueue();

        /**
         * While true, only immediate frames and urgent rolodex updates are scheduled.
         */
        boolean mThumbTransition;
        /**
         * Minimum interval in ms between frame starts, recomputed by calcDesiredFrameTime each
         * time one of the flags it reads changes.
         */
        long mFrameTime = DEFAULT_DESIRED_FRAME_TIME;
        boolean mMapInteractivityBoost = false;
        /**
         * The rolodex whose roll is being waited for, with this object as its listener. While it
         * is non-null, non-urgent updates and normal frame timing are held back; roll completion,
         * invisibility or the too-long timeout clears it.
         */
        Rolodex mRollingRolodex;
        /**
         * Updates waiting for their due time; updateRolodexQueues treats the head as the earliest
         * due entry and stops at the first one that is not yet due.
         */
        PriorityQueue<DelayedRolodexUpdate> mDelayedUpdates = new PriorityQueue<DelayedRolodexUpdate>();

        /**
         * When this is false, the scheduler skips frame timing and non-urgent updates for the
         * pass, but an immediate frame taken by updateFrameDrawingStatus is still drawn.
         */
        boolean actionsAreAllowed() {
            return !mThumbTransition && mRollingRolodex == null && !mWaitingForRolodexUpdate;
        }

        /**
         * A non-urgent update runs only when no frame is drawing, no route is calculating, no
         * transition, boost, roll or in-flight update exists, and something is queued.
         */
        boolean doRolodexUpdate() {
            return FrameDrawStatus.Drawing != mFrameDrawStatus && !mActiveGuidanceManagerCalculating
                    && !mThumbTransition && !mMapInteractivityBoost && mRollingRolodex == null
                    && !mWaitingForRolodexUpdate && !mPendingUpdates.isEmpty();
        }

    };

    /**
     * Set when the engine finishes initializing; while it is null,
     * isActiveGuidanceManagerConsideredCalculating returns false.
     */
    ActiveGuidanceManager mActiveGuidanceManager;
    /**
     * Returned by getNativeAdapter; it is null until engine init completes.
     */
    IActiveGuidanceListener.NativeAdapter mNativeAdapter;

    final PendingSchedulerState mPendingState = new PendingSchedulerState();
    final PerformanceStats mPerformanceStats;
    /**
     * Guarded by this instance's monitor through the synchronized start, stop and isRunning.
     */
    private boolean mRunning;

    /**
     * Maps each view to the OS thread id of its GL thread, recorded on that thread so other
     * threads can change its priority. It has its own lock; where both locks are held,
     * mPendingState is taken first.
     */
    final HashMap<SurfaceViewMGL, Integer> mDrawingThreads = new HashMap<SurfaceViewMGL, Integer>();

    /**
     * The rolodex that requestRoll told to RollNow. onRollStarted moves it into mRollingRolodex,
     * or notifyRollStartComplete drops it.
     */
    Rolodex mPossiblyRollingRolodex;
    /**
     * True for a user roll, which gets no timeout, and false for a roll started by a queued
     * update.
     */
    boolean mPossibleRolodexIsUser;
    /**
     * Uses three states: set by update code before a system roll, read by requestRoll, and reset
     * to null after each update runs, so a null value means the current update never reported
     * visibility.
     */
    Boolean mUpdatedRolodexVisible;

    /**
     * Posted on the main thread by onRollStarted for system rolls only.
     */
    final Runnable mCancelTooLongRollRunnable;

    /**
     * Private, so mInstance is the only instance; the guidance hookup waits for the engine to
     * finish initializing.
     */
    private InteractivityMediator() {
        EngineManager.getEngineManager().registerInitListener(new EngineManager.EngineInitListener() {
            public void onEngineInitComplete(Engine engine) {
                mActiveGuidanceManager = engine.getActiveGuidanceManager();
                mNativeAdapter = new IActiveGuidanceListener.NativeAdapter(
                        InteractivityMediator.this);
                // After registration, route changes and calculation failures reach
                // onActiveRouteChange and notifyCalculationFailure.
                mActiveGuidanceManager.addListener(InteractivityMediator.this);
            }

            // On failure, the guidance fields stay null, so route calculation never slows frames
            // or blocks updates.
            public void onEngineInitFailed(Engine.Error err) {
            }
        });
        mPerformanceStats = (PERF_LOG) ? new PerformanceStats() : null;
        start();
        // gives up on a system roll that hasn't completed in time
        mCancelTooLongRollRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mPendingState) {
                    if (mPendingState.mRollingRolodex != null) {
                        Logger.e(TAG, "Rolodex " + mPendingState.mRollingRolodex.getName()
                                + " has taken too long to roll");
                        mPendingState.mRollingRolodex.removeListener(InteractivityMediator.this);
                        mPendingState.mRollingRolodex = null;
                        // Wakes the scheduler so that the updates and frame timing blocked by the
                        // roll resume.
                        mPendingState.notifyAll();
                    }
                }
            }
        };
    }

    /**
     * Restarts the scheduler thread if stop() was called earlier; start and isRunning lock the
     * same instance.
     */
    public static InteractivityMediator getInstance() {
        synchronized (mInstance) {
            if (!mInstance.isRunning()) {
                mInstance.start();
            }
        }
        return mInstance;
    }

    /**
     * Scheduler loop: each pass decides under the lock whether to draw, post updates or wait, then
     * acts outside the lock.
     */
    private class UIEventSchedulerTask extends Thread {
        /**
         * Set by cancel(); the loop checks it together with the interrupt status at the top of
         * each pass.
         */
        AtomicBoolean mTerminateRequestFlag = new AtomicBoolean();
        boolean mWaited;
        boolean mDrawFrame;
        boolean mUpdateRolodex;
        /**
         * Counts passes in a row that ended without calling wait; more than 6 logs an error on
         * every pass.
         */
        int mConsecutiveRunsWithoutWaiting;

        public void cancel() {
            mTerminateRequestFlag.set(true);
        }

        @Override
        public void run() {
            long timeToWait = Long.MAX_VALUE;
            boolean preferFrameDrawOverRolodex = false;
            Engine.checkJNIThreadInit();
            // The scheduler thread itself runs at high priority so that its decisions are not
            // delayed.
            Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_HIGH);
            while (!mTerminateRequestFlag.get() && !interrupted()) {
                try {
                    // Clears the per-pass results, but not the busy-wait counter.
                    reset();
                  
                    // ------ Determine if draw frame or rolodex update is necessary ------
                    // ------ Calculates time to wait if not running frame or update ------
                    synchronized (mPendingState) {
                        // Runs first, so a pending immediate frame request is taken exactly once
                        // per non-drawing pass.
                        preferFrameDrawOverRolodex = updateFrameDrawingStatus();
                        // One timestamp is shared by all the deadline checks in this pass.
                        long timeNow = SystemClock.uptimeMillis();
                        // Starts with no deadline; each helper can only shorten it with Math.min.
                        timeToWait = Long.MAX_VALUE;
                        // -- processTouchBoostEndEvent Start --
                        timeToWait = processTouchBoostEndEvent(timeToWait, timeNow);
                        // -- processTouchBoostEndEvent End --

                        // -- updateRolodexQueues Start --
                        timeToWait = updateRolodexQueues(timeToWait, timeNow);
                        // -- updateRolodexQueues End --

                        boolean urgentRolodexUpdate;

                        // Urgent means the head has priority 10 or more and no update is already
                        // in flight; such an update goes ahead even during a roll, boost or thumb
                        // transition.
                        if (!mPendingState.mWaitingForRolodexUpdate
                                && mPendingState.mPendingUpdates.getNextPriority() >= 10) {
                            urgentRolodexUpdate = true;
                        } else {
                            urgentRolodexUpdate = false;
                        }
                        if (urgentRolodexUpdate || mPendingState.actionsAreAllowed()) {
                            // An urgent update skips frame timing, so only an immediate frame can
                            // be drawn alongside it in this pass.
                            if (!urgentRolodexUpdate) {
                                // -- evaluateFrameDraw Start --
                                timeToWait = evaluateFrameDraw(timeToWait, timeNow);
                                // -- evaluateFrameDraw End --
                            }
                            mUpdateRolodex = urgentRolodexUpdate
                                    || mPendingState.doRolodexUpdate();
                        }

                        // choose frame draw or rolodex update
                        chooseFrameDrawOrRolodexUpdate(preferFrameDrawOverRolodex,
                                urgentRolodexUpdate);
                        
                        // if no action selected wait
                        waitIfAppropriate(timeToWait);
                    }
                    // ------ outside the locked portion of code ------
                    // ------ perform frame draw and/or rolodex update ------
                    if (mDrawFrame) {
                        // Recorded so the next contest between a normal frame and an update
                        // prefers the update.
                        mLastUpdatePerformed = OperationPerformed.FrameUpdate;
                        // Called after the lock is released; startFrameDraw takes the lock again
                        // and rechecks the status and view.
                        startFrameDraw();
                    }
                    if (mUpdateRolodex) {
                        synchronized (mPendingState) {
                            // Set before posting, so the next pass cannot post a second runnable;
                            // the runnable clears it on each return.
                            mPendingState.mWaitingForRolodexUpdate = true;
                        }
                        mLastUpdatePerformed = OperationPerformed.RolodexUpdate;
                        // Updates run on the main thread; this thread continues its loop at once.
                        mMainThreadHandler.post(mRolodexUpdateRunnable);
                        
                    }
                    // ------ if the wait didn't register as time waited, chances are that
                    // ------ we're in a busy waiting loop
                    if (!mWaited) {
                        // A pass that neither waited nor acted quickly may loop again with no
                        // pause, so repeated passes are logged.
                        ++mConsecutiveRunsWithoutWaiting;
                        if (mConsecutiveRunsWithoutWaiting > 6) {
                            Logger.e(TAG, "Appear to be in a busy-waiting loop "
                                    + mConsecutiveRunsWithoutWaiting);
                        }
                    } else {
                        mConsecutiveRunsWithoutWaiting = 0;
                    }
                } catch (InterruptedException e) {
                    // An interrupt from stop() ends the thread.
                    return;
                }
            }
        }

        /**
         * Waits up to timeToWait ms on the pending state if neither a frame draw nor a rolodex
         * update was chosen.
         *
         * @param timeToWait the maximum time to wait in ms
         * @throws InterruptedException
         */
        void waitIfAppropriate(long timeToWait) throws InterruptedException {
            // Waits only when nothing was chosen; the > 0 check matters because Object.wait(0)
            // waits with no time limit. The wait releases the lock, and Long.MAX_VALUE means
            // waiting until some notifyAll.
            if (!(mUpdateRolodex || mDrawFrame) && timeToWait > 0) {
                try {
                    // Marked as waited even if a notifyAll ends the wait at once.
                    mWaited = true;
                    mPendingState.wait(timeToWait);
                } catch (InterruptedException e) {
                    // Rethrown so that run's catch ends the thread.
                    throw e;
                }
            }
        }

        /**
         * When both a frame draw and a non-urgent rolodex update are pending, keeps only one of
         * them.
         *
         * @param preferFrameDraw whether the frame draw is kept over the rolodex update
         * @param urgentRolodexUpdate if true, both actions are kept
         */
        void chooseFrameDrawOrRolodexUpdate(boolean preferFrameDraw, boolean urgentRolodexUpdate) {
            // For example, if a normal frame is due and the last action was a frame draw,
            // preferFrameDraw is false, so the frame is dropped for this pass and the update is
            // posted. The next pass finds the frame still due.
            if (mDrawFrame && mUpdateRolodex && !urgentRolodexUpdate) {
                if (preferFrameDraw) {
                    mUpdateRolodex = false;
                } else {
                    mDrawFrame = false;
                }
            }
        }

        /**
         * Decides whether it is time to draw the next frame
         *
         * @param timeToWait
         * @param timeNow
         * @return the time to wait, shortened to the time until the next frame is due
         */
        long evaluateFrameDraw(long timeToWait, long timeNow) {
            // For example, with mFrameTime 200 and the last frame started 150 ms ago, the
            // scheduler waits at most 50 ms; at 200 ms or more a draw is marked.
            if (mView != null && FrameDrawStatus.Drawing != mPendingState.mFrameDrawStatus) {
                long interval = timeNow - mPendingState.mTimeFrameRequested;
                if (interval >= mPendingState.mFrameTime) {
                    mDrawFrame = true;
                } else {
                    timeToWait = Math.min(timeToWait, mPendingState.mFrameTime - interval);
                }
            }
            return timeToWait;
        }

        /************************** START SCHEDULER HELPER METHODS **************************/

        /**
         * Resets the state of our scheduler session
         */
        void reset() {
            mWaited = false;
            mUpdateRolodex = false;
            mDrawFrame = false;

        }

        /**
         * If no frame is being drawn, takes over a pending immediate frame request.
         *
         * @return whether a frame draw is preferred over a rolodex update
         */
        boolean updateFrameDrawingStatus() {
            // An immediate frame always keeps the default preference; only a normal frame depends
            // on mLastUpdatePerformed.
            boolean preferFrameDraw = true;
            if (FrameDrawStatus.Drawing != mPendingState.mFrameDrawStatus) {
                // mCurrentFrameIsImmediate keeps its value while the frame draws, so
                // startFrameDraw and notifyFrameDrawComplete see whether this frame is immediate.
                mPendingState.mCurrentFrameIsImmediate = mPendingState.mImmediateFrameRequested;
                mDrawFrame = mPendingState.mImmediateFrameRequested;
                mPendingState.mImmediateFrameRequested = false;
                if (!mPendingState.mCurrentFrameIsImmediate) {
                    preferFrameDraw = OperationPerformed.RolodexUpdate == mLastUpdatePerformed;
                }
            }
            return preferFrameDraw;
        }

        /**
         * Ends the touch boost if its end time has passed
         *
         * @param timeToWait
         * @param timeNow
         * @return the time to wait, shortened to the time until the touch boost ends
         */
        long processTouchBoostEndEvent(long timeToWait, long timeNow) {
            if (mPendingState.mEndTouchBoostEvent.mActive) {
                if (mPendingState.mEndTouchBoostEvent.mTime <= timeNow) {
                    // endTouchBoost takes the same locks again, which is allowed because Java
                    // monitors are reentrant; it restores the default GL priority and frame time.
                    endTouchBoost();
                } else {
                    // For example, a boost ending 80 ms from now limits the wait to 80 ms.
                    timeToWait = Math.min(timeToWait, mPendingState.mEndTouchBoostEvent.mTime
                            - timeNow);
                }
            }
            return timeToWait;
        }

        /**
         * Moves the delayed rolodex updates that are due into the pending queue
         *
         * @param timeToWait
         * @param timeNow
         * @return the time to wait, shortened to the time until the next delayed update is due
         */
        long updateRolodexQueues(long timeToWait, long timeNow) {
            // Moves every due entry into the pending queue through its own inserter;
            // queueRolodexUpdate takes the held lock again and notifies.
            boolean movedFromPending = false;
            while (!mPendingState.mDelayedUpdates.isEmpty()) {
                DelayedRolodexUpdate update = mPendingState.mDelayedUpdates.peek();
                if (update.mAbsoluteTime > timeNow) {
                    timeToWait = Math.min(timeToWait, update.mAbsoluteTime - timeNow);
                    break;
                }
                movedFromPending = true;
                mPendingState.mDelayedUpdates.poll();
                queueRolodexUpdate(update.mRunnable, update.mInserter);
            }
            return timeToWait;
        }
        /************************** END SCHEDULER HELPER METHODS **************************/
    };

    private synchronized boolean isRunning() {
        return mRunning;
    }

    private synchronized void start() {
        // Each start creates a new thread; the thread is started before mRunning is set.
        mUIEventSchedulerTask = new UIEventSchedulerTask();
        mUIEventSchedulerTask.setName("Interactivity Mediator");
        mUIEventSchedulerTask.start();
        mRunning = true;
    }

    /**
     * Interrupting as well as cancelling makes a blocked wait throw, so the thread exits without
     * waiting for its timeout.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mUIEventSchedulerTask != null) {
            mUIEventSchedulerTask.cancel();
            mUIEventSchedulerTask.interrupt();
        }
    }

    /**
     * Acts only on a change. When the new frame time is shorter, for example 500 to 200 ms when
     * the task ends, the scheduler is woken so it does not sleep out the older, longer deadline.
     */
    public void setImportantEMLTask(boolean happening) {
        synchronized (mPendingState) {
            if (mPendingState.mImportantEMLTask != happening) {
                mPendingState.mImportantEMLTask = happening;
                long newFrameTime = calcDesiredFrameTime();
                if (newFrameTime < mPendingState.mFrameTime) {
                    mPendingState.notifyAll();
                }
                mPendingState.mFrameTime = newFrameTime;
            }
        }
    }

    /**
     * Starts a boost without cancelling a pending end, then schedules the end. If an end is
     * already pending, the later time wins, so a pending end at now+300 survives
     * boostMapDrawing(100).
     */
    public void boostMapDrawing(long waitTime) {

        // set boost settings
        startUserInteraction(false);
        endUserInteraction(waitTime);
    }

    public void startUserInteraction() {
        startUserInteraction(true);
    }

    /**
     * Raises the current view's GL thread to high priority, switches to 33 ms frames and wakes the
     * scheduler; passing true cancels any pending boost end.
     */
    private void startUserInteraction(boolean cancelEndTouchEvent) {
        synchronized (mPendingState) {
            synchronized (mDrawingThreads) {

                if (cancelEndTouchEvent) {
                    mPendingState.mEndTouchBoostEvent.mActive = false;
                }
                // A view whose GL thread never registered has no entry, so its priority stays
                // unchanged.
                Integer tidObj = mDrawingThreads.get(this.mView);

                if (tidObj != null) {
                    Engine.setPriorityAndPolicyForTID(tidObj, USER_MAP_INTERACTION_GL_PRIORITY);
                }
                mPendingState.mMapInteractivityBoost = true;
                mPendingState.mFrameTime = calcDesiredFrameTime();
                mPendingState.notifyAll();
            }
        }
    }

    /**
     * The end time is only ever extended. With no pending end, a waitTime of zero or less ends the
     * boost now.
     */
    public void endUserInteraction(long waitTime) {
        long eventTime = SystemClock.uptimeMillis() + waitTime;
        synchronized (mPendingState) {
            if (mPendingState.mEndTouchBoostEvent.mActive) {
                mPendingState.mEndTouchBoostEvent.mTime = Math.max(
                        mPendingState.mEndTouchBoostEvent.mTime, eventTime);
            } else {
                if (waitTime <= 0) {
                    endTouchBoost();
                } else {
                    mPendingState.mEndTouchBoostEvent.mActive = true;
                    mPendingState.mEndTouchBoostEvent.mTime = eventTime;
                    // Wakes the scheduler so its wait is shortened to the new end time.
                    mPendingState.notifyAll();

                }
            }
        }
    }

    private void endTouchBoost() {
        synchronized (mPendingState) {
            synchronized (mDrawingThreads) {

                Integer tidObj = mDrawingThreads.get(this.mView);
                if (tidObj != null) {
                    Engine.setPriorityAndPolicyForTID(tidObj, DEFAULT_GL_PRIORITY);
                }
                mPendingState.mEndTouchBoostEvent.mActive = false;
                mPendingState.mMapInteractivityBoost = false;

                mPendingState.mFrameTime = calcDesiredFrameTime();

                mPendingState.notifyAll();
            }
        }
    }

    /**
     * Boost beats calculation or an important task, which beat the default; callers hold the
     * mPendingState lock because the flags are read here.
     */
    private long calcDesiredFrameTime() {

        long frameTime = DEFAULT_DESIRED_FRAME_TIME;

        if (mPendingState.mMapInteractivityBoost) {
            frameTime = USER_MAP_INTERACION_DESIRED_FRAME_TIME;
        } else if (mPendingState.mActiveGuidanceManagerCalculating
                || mPendingState.mImportantEMLTask) {
            frameTime = ACTIVE_ROUTE_CALC_FRAME_TIME;
        }
        return frameTime;
    }

    /**
     * Taken by the scheduler on its next pass with no frame drawing, even while actions are
     * otherwise blocked.
     */
    public void requestImmediateFrame() {
        synchronized (mPendingState) {
            mPendingState.mImmediateFrameRequested = true;
            mPendingState.notifyAll();
        }
    }

    /**
     * Blocks normal frames and non-urgent updates until endThumbTransition.
     */
    public void startThumbTransition() {
        synchronized (mPendingState) {
            mPendingState.mThumbTransition = true;
            mPendingState.notifyAll();
        }
    }

    public void endThumbTransition() {
        synchronized (mPendingState) {
            mPendingState.mThumbTransition = false;
            // Reenters the held lock; the immediate frame redraws after the transition.
            requestImmediateFrame();

        }
    }

    /**
     * Must be called on the GL thread itself, because the thread id and the priority change both
     * apply to the calling thread; the thread starts at high priority.
     */
    public void registerGLThread(SurfaceViewMGL view) {
        int tid = android.os.Process.myTid();

        synchronized (mDrawingThreads) {
            mDrawingThreads.put(view, tid);
            Engine.setPriorityAndPolicy(USER_MAP_INTERACTION_GL_PRIORITY);
        }
    }

    public void deregisterGLThread(SurfaceViewMGL view) {
        synchronized (mDrawingThreads) {
            mDrawingThreads.remove(view);
        }
    }

    /**
     * Setting the same view again does nothing. A different view replaces the old one through
     * removeFrameRenderer, resets the draw state and requests an immediate frame.
     */
    public void setFrameRenderer(SurfaceViewMGL view) {
        synchronized (mPendingState) {
            if (mView != view) {
                if (mView != null) {
                    removeFrameRenderer(mView);
                }
                mView = view;
                mPendingState.mFrameDrawStatus = FrameDrawStatus.Open;
                mPendingState.mTimeFrameRequested = Long.MIN_VALUE;

                requestImmediateFrame();
                mPendingState.notifyAll();
            }
        }
    }

    /**
     * Raises the removed view's GL thread to high priority before forgetting it. If it was the
     * current view, the boost ends and a frame stuck in Drawing no longer blocks the scheduler.
     */
    public void removeFrameRenderer(SurfaceViewMGL view) {
        synchronized (mDrawingThreads) {
            Integer tidObj = mDrawingThreads.get(view);
            if (tidObj != null) {
                Engine.setPriorityAndPolicyForTID(tidObj, USER_MAP_INTERACTION_GL_PRIORITY);
            }
            mDrawingThreads.remove(view);
        }
        synchronized (mPendingState) {
            if (mView == view) {
                endTouchBoost();
                mView = null;
                mPendingState.mFrameDrawStatus = FrameDrawStatus.Open;
                mPendingState.mTimeFrameRequested = Long.MIN_VALUE;
                mPendingState.notifyAll();
            }
        }
    }

    /**
     * The status becomes Completed even for a view other than mView, after logging, so a stray
     * notification still unblocks the scheduler.
     */
    public void notifyFrameDrawComplete(SurfaceViewMGL view) {
        synchronized (mPendingState) {
            if (view != this.mView) {
                Logger.e(TAG, "Notifying a frame has drawn, that we're not waiting for");
            }
            mPendingState.mFrameDrawStatus = FrameDrawStatus.Completed;
            // if user interaction isn't going on, we want to lower our priority
            // so that the native threads aren't starved while keeping the current thread
            // from doing too much work.
            if (view == mView && mPendingState.mCurrentFrameIsImmediate
                    && !mPendingState.mMapInteractivityBoost) {
                synchronized (mDrawingThreads) {
                    Integer tidObj = mDrawingThreads.get(view);
                    if (tidObj != null) {
                        Engine.setPriorityAndPolicyForTID(tidObj, DEFAULT_GL_PRIORITY);
                    }
                }
            }

            mPendingState.notifyAll();
        }
    }

    /**
     * The scheduler thread calls this outside the lock, so the status and view are checked again
     * here.
     */
    private void startFrameDraw() {
        synchronized (mPendingState) {
            if (mPendingState.mFrameDrawStatus != FrameDrawStatus.Drawing && mView != null) {
                long timeNow = SystemClock.uptimeMillis();
                if (timeNow - mPendingState.mTimeFrameRequested >= 1500) {
                }
                mPendingState.mFrameDrawStatus = FrameDrawStatus.Drawing;
                // Frame pacing measures from when a frame starts, not from when it completes.
                mPendingState.mTimeFrameRequested = timeNow;
                // for an immediate frame outside a touch boost, boost the drawing thread
                if (mPendingState.mCurrentFrameIsImmediate && !mPendingState.mMapInteractivityBoost) {
                    synchronized (mDrawingThreads) {
                        Integer tidObj = mDrawingThreads.get(mView);
                        if (tidObj != null) {
                            Engine.setPriorityAndPolicyForTID(tidObj,
                                    USER_MAP_INTERACTION_GL_PRIORITY);
                        }
                    }
                }
                // The view renders on its GL thread, and completion comes back through
                // notifyFrameDrawComplete.
                mView.requestRender();
            }
        }
    }

    /***
     * When the calculation fails for the route director we receive this callback
     *
     * @param director the instance of the route director
     * @param calcType the type of the calculation 
     * @param error the error of the calculation failure 
     */
    @Override
    public void notifyCalculationFailure(RouteDirector director, Routing.CalcType calcType,
            Routing.CalcError error) {
        // Treated like a route change, so the calculating flag is re-read and cleared if the
        // calculation has stopped.
        onActiveRouteChange();
    }

    /***
     * When the active route has changed we receive this callback
     */
    @Override
    public void onActiveRouteChange() {
        // Queried before taking the lock, so the guidance call does not hold up other users of
        // mPendingState.
        boolean calculating = isActiveGuidanceManagerConsideredCalculating();

        synchronized (mPendingState) {
            if (calculating != mPendingState.mActiveGuidanceManagerCalculating) {
                mPendingState.mActiveGuidanceManagerCalculating = calculating;
                mPendingState.mFrameTime = calcDesiredFrameTime();
                // Only ending a calculation shortens the frame time and unblocks updates; starting
                // one only delays work, which the next pass picks up.
                if (!calculating) {
                    mPendingState.notifyAll();
                }
            }
        }

    }

    private boolean isActiveGuidanceManagerConsideredCalculating() {
        boolean calculating = false;
        if (mActiveGuidanceManager != null) {

            ActiveGuidanceManager.GuidanceInfo guideInfo = new ActiveGuidanceManager.GuidanceInfo();
            // The info object is filled by the manager and released in finally even if reading its
            // state throws.
            mActiveGuidanceManager.getGuidanceInfo(guideInfo);
            try {
                // states with ordinal 1 and 9 count as calculating
                switch (guideInfo.getState().ordinal()) {
                    case 1:
                    case 9:
                        calculating = true;
                        break;
                }
            } finally {
                guideInfo.release();
            }
        }
        return calculating;
    }

    /***
     * User rolls and rolls of a visible updated rolodex are done now; other system updates
     * flip to the new entry.
     *
     * @param rolodex the rolodex requesting the roll
     */
    @Override
    protected RollAction requestRoll(Rolodex rolodex, boolean forward, int maxEntries,
            boolean wheelIsUser) {
        if (wheelIsUser) {
            mPossiblyRollingRolodex = rolodex;
            mPossibleRolodexIsUser = true;
            rolodex.addListener(this);
            return RollAction.RollNow;
        }
        // A system roll requires the running update to have called setUpdatedRolodexVisible first.
        Assert.assertNotNull(mUpdatedRolodexVisible);
        if (mUpdatedRolodexVisible) {
            mPossiblyRollingRolodex = rolodex;
            mPossibleRolodexIsUser = false;
            rolodex.addListener(this);
            return RollAction.RollNow;
        }
        return RollAction.FlipNow;
    }

    @Override
    protected void notifyRollStartComplete() {
        if (mPossiblyRollingRolodex != null) {
            mPossiblyRollingRolodex.removeListener(this);
            mPossiblyRollingRolodex = null;
        }
    }

    @Override
    public void onTap(int maxEntries) {
    }

    /***
     * After the roll has completed ...we can update the rolodex
     */
    
    @Override
    public void onRollCompleted(int maxEntries, boolean wheelIsUser) {
        // Ignores a completion while the rolling rolodex is still the pending candidate; otherwise
        // it cancels the timeout, drops the listener and wakes the scheduler.
        synchronized (mPendingState) {
            if (mPendingState.mRollingRolodex == null) {
                Logger.e(TAG, "Roll completed for a rolodex when we're no longer listening!");
            } else if (mPossiblyRollingRolodex == null
                    || mPossiblyRollingRolodex != mPendingState.mRollingRolodex) {
                if (mPendingState.mRollingRolodex != null) {

                    if (DETECT_TOO_LONG_ROLLS) {
                        mMainThreadHandler.removeCallbacks(mCancelTooLongRollRunnable);
                    }
                    mPendingState.mRollingRolodex.removeListener(this);

                    mPendingState.mRollingRolodex = null;
                    mPendingState.notifyAll();
                }
            }
        }
    }

    /**
     * A rolodex that turns invisible during its roll is released at once so that blocked work can
     * resume.
     */
    public void notifyRolodexIsInvisible(Rolodex rolodex) {
        synchronized (mPendingState) {
            if (rolodex == mPendingState.mRollingRolodex) {
                if (DETECT_TOO_LONG_ROLLS) {
                    mMainThreadHandler.removeCallbacks(mCancelTooLongRollRunnable);
                }
                mPendingState.mRollingRolodex.removeListener(this);
                mPendingState.mRollingRolodex = null;
                mPendingState.notifyAll();
            }

        }
    }

    
    @Override
    public void onRollStarted(int maxRolodexEntries, boolean wheelIsUser, RolodexMotion motion) {
        Assert.assertNotNull(mPossiblyRollingRolodex);
        synchronized (mPendingState) {
            if (mPossibleRolodexIsUser) {
                if (mPendingState.mRollingRolodex != null
                        && mPendingState.mRollingRolodex != mPossiblyRollingRolodex) {
                    mPendingState.mRollingRolodex.removeListener(this);
                }
                mPendingState.mRollingRolodex = mPossiblyRollingRolodex;

            } else {
                Assert.assertTrue(mPendingState.mWaitingForRolodexUpdate);
                if (mPendingState.mRollingRolodex != null
                        && mPendingState.mRollingRolodex != mPossiblyRollingRolodex) {
                    mPendingState.mRollingRolodex.removeListener(this);
                }
                mPendingState.mRollingRolodex = mPossiblyRollingRolodex;

                if (DETECT_TOO_LONG_ROLLS) {
                    mMainThreadHandler.removeCallbacks(mCancelTooLongRollRunnable);
                    mMainThreadHandler.postDelayed(mCancelTooLongRollRunnable, TOO_LONG_ROLL_TIME);
                }
            }
            mPendingState.notifyAll();
        }
        // Cleared so notifyRollStartComplete leaves alone the listener now owned by
        // mRollingRolodex.
        mPossiblyRollingRolodex = null;
    }

    
    @Override
    public void onInteractionStarted() {
    }

    /**
     * Called by update code before it starts a roll; it is read by requestRoll and reset after
     * each update.
     */
    public void setUpdatedRolodexVisible(boolean visible) {
        mUpdatedRolodexVisible = visible;
    }

    /**
     * The inserter decides where the runnable goes in the queue; a missing queue identifier is
     * only logged.
     */
    public void queueRolodexUpdate(RolodexUpdateRunnable runnable,
            RolodexUpdateQueue.Inserter inserter) {
        synchronized (mPendingState) {
            if (runnable.getQueueIdentifier() == null) {
                Logger.e(TAG, "no queue identifier for this rolodex update");
            }
            inserter.insertRunnable(runnable, mPendingState.mPendingUpdates.mQueue);
            mPendingState.notifyAll();
        }
    }

    public void queueRolodexUpdateDelayed(RolodexUpdateRunnable runnable,
            RolodexUpdateQueue.Inserter inserter, long delay) {

        synchronized (mPendingState) {
            if (runnable.getQueueIdentifier() == null) {
                Logger.e(TAG, "no queue identifier for this rolodex update");
            }
            // updateRolodexQueues moves the entry into the pending queue once its time is due.
            mPendingState.mDelayedUpdates.offer(new DelayedRolodexUpdate(runnable, inserter, delay));
            mPendingState.notifyAll();
        }
    }

    /**
     * Removes the runnable from the delayed queue and removes every copy from the pending queue.
     */
    public void removeRolodexUpdate(RolodexUpdateRunnable runnable) {
        synchronized (mPendingState) {
            int numDelayedRemoved = 0;
            for (Iterator<DelayedRolodexUpdate> iter = mPendingState.mDelayedUpdates.iterator(); iter
                    .hasNext();) {
                DelayedRolodexUpdate toTest = iter.next();
                if (toTest.equals(runnable)) {
                    numDelayedRemoved++;
                    iter.remove();
                }
            }

            int numPendingRemoved = 0;
            while (mPendingState.mPendingUpdates.mQueue.remove(runnable)) {
                numPendingRemoved++;
            }

        }
    }

    /**
     * Posts to the main looper so that rolodex updates run on the UI thread.
     */
    final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Drains pending updates one at a time on the main thread and releases the lock while each one
     * runs. Each return clears mWaitingForRolodexUpdate and notifies the scheduler.
     */
    final Runnable mRolodexUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            while (true) {
                RolodexUpdateRunnable nextRunnable;
                synchronized (mPendingState) {
                    // only urgent updates may run while a rolodex rolls or the map is boosted
                    if (mPendingState.mPendingUpdates.getNextPriority() < 10
                            && (mPendingState.mRollingRolodex != null || mPendingState.mMapInteractivityBoost)) {
                        mPendingState.mWaitingForRolodexUpdate = false;
                        mPendingState.notifyAll();
                        return;
                    }

                    // A null head means the queue is empty, so the batch ends.
                    nextRunnable = mPendingState.mPendingUpdates.removeAndReturnHead();

                    if (nextRunnable == null) {
                        mPendingState.mWaitingForRolodexUpdate = false;
                        mPendingState.notifyAll();
                        return;
                    }
                }

                // Runs outside the lock, so the scheduler and other callers are not blocked while
                // the update executes.
                nextRunnable.run();

                synchronized (mPendingState) {
                    // Each update must report visibility; it is reset to null so the next update
                    // has to report it again.
                    Assert.assertNotNull(mUpdatedRolodexVisible);
                    mUpdatedRolodexVisible = null;
                    // stop once an update has started a roll
                    if (mPendingState.mRollingRolodex != null) {
                        mPendingState.mWaitingForRolodexUpdate = false;
                        mPendingState.notifyAll();
                        return;
                    }
                }
            }
        }
    };

    @Override
    public IActiveGuidanceListener.NativeAdapter getNativeAdapter() {
        // Null until engine init completes.
        return mNativeAdapter;
    }

};
