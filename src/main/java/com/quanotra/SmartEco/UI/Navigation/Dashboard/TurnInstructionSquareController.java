/*
 * Rebuilds the single page of a Rolodex square on each update. While guidance has instructions
 * left, the page holds one row per instruction ahead; otherwise it holds the one reused location
 * container. Updates run once in the constructor, then from a self-rescheduling runnable on a
 * main-looper handler, and again when the guidance listener reports a route change. mGuidanceInfo
 * is the one buffer that every update refills, and destroy releases it. destroy sets mDestroyed,
 * clears the handler and removes the listener, so that no update touches the views afterwards.
 */
package com.quanotra.SmartEco.UI.Navigation.Dashboard;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.MapData;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.Util.UnitFormat;
import com.quanotra.mutable.MutableLong;

/**
 * Drives the route square: while guidance runs it lists the instructions ahead (the turn's icon,
 * the road it leads to, the distance to it); otherwise it shows the current location (the
 * heading's compass point and the street of the nearest place of the map data, or the no-GPS
 * indicator without a fix). The views come from the app; it refreshes every
 * {@link #UPDATE_INTERVAL_MS} and when the active route changes, until destroyed.
 */
public class TurnInstructionSquareController {

    static final long UPDATE_INTERVAL_MS = 1000;
    /** The instructions ahead that the square lists at most. */
    static final int MAX_INSTRUCTIONS = 3;
    /** A place farther than this gives no street. */
    static final double STREET_DISTANCE_METRES = 250;
    /**
     * Ordered clockwise from north, one point per 45 degrees, matching the index that showLocation
     * computes.
     */
    private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** What the app gives the square: its views, its icons and what a tap does. */
    public interface AppInterface {

        /** The current location's views. */
        class DirectionContainer {
            /**
             * The root view: it is added to the page when no instructions are shown, and it
             * carries the current-location tap listener.
             */
            public View mView;
            public TextView mStreetView;
            public TextView mDirectionView;
            /**
             * Visible while there is no fix, and made to blink if mAnimateNoGPSView is set; it is
             * hidden again once a fix arrives.
             */
            public ImageView mNoGPSView;
            public boolean mAnimateNoGPSView;
            /**
             * Rotated to the normalised heading, in degrees, on each update that has a fix.
             */
            public ImageView mVPIView;
        }

        /** One instruction's row. */
        class InstructionViewContainer {
            /**
             * The row's root: the controller adds it to the page and gives it the tap listener.
             */
            public View mInstructionView;
            public ImageView mInstructionTypeIconView;
            public TextView mInstructionRoadNameView;
            public TextView mInstructionDistanceAwayView;
            /**
             * Gets the part of the formatted distance after its first space, or an empty text when
             * there is no space.
             */
            public TextView mInstructionDistanceAwayUnitView;
        }

        IResourceProvider getResourceProvider();

        /**
         * Receives the instruction's index in the guidance info and the instruction's position.
         */
        void onInstructionTapped(long instructionID, GeographicCoord instructionOnMapCoords);

        void onCurrentLocationTapped();

        DirectionContainer inflateDirectionContainer();

        /**
         * Receives the page as the parent, but the controller adds the row's view to the page
         * itself, so the view must come back without a parent.
         */
        InstructionViewContainer inflateInsructionView(ViewGroup list);
    }

    private final Rolodex mSquare;
    private final AppInterface mAppInterface;
    private final String mSquareIdentifier;
    /**
     * Tied to the main looper, so every update after the first, and every route-change refresh,
     * runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The square's only page; update removes all of its children and builds them again.
     */
    private final LinearLayout mPage;
    /**
     * Inflated once and reused; each update's clear detaches it, and showLocation adds it back.
     */
    private final AppInterface.DirectionContainer mDirection;
    /**
     * A reused buffer that getGuidanceInfo fills on each update.
     */
    private final ActiveGuidanceManager.GuidanceInfo mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
    private ActiveGuidanceManager mGuidance;
    /**
     * Stops update when a post slips in after destroy, such as a route change that arrives between
     * the removal of messages and the removal of the listener.
     */
    private boolean mDestroyed;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            update();
            // The update reschedules itself even when update returns early for lack of an engine,
            // so the square picks the engine up once it exists.
            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    private final IActiveGuidanceListener mGuidanceListener = new IActiveGuidanceListener() {
        private final NativeAdapter mAdapter = new NativeAdapter(this);

        @Override
        public void onActiveRouteChange() {
            // Posted rather than called, so the page is rebuilt on the main thread, the same
            // thread as the timed updates.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }

        // A failed calculation changes nothing here; the next timed update shows whatever state
        // guidance then reports.
        @Override
        public void notifyCalculationFailure(RouteDirector director, Routing.CalcType calcType, Routing.CalcError error) {
        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mAdapter;
        }
    };

    /**
     * @param squareIdentifier the square's identifier, as the squares setting names it
     * @param prefs            the app's settings (the distances follow the units that UnitFormat reads)
     */
    public TurnInstructionSquareController(Rolodex square, AppInterface appInterface, String squareIdentifier,
                                           SharedPreferences prefs) {
        mSquare = square;
        mAppInterface = appInterface;
        mSquareIdentifier = squareIdentifier;
        mPage = new LinearLayout(square.getContext());
        mPage.setOrientation(LinearLayout.VERTICAL);
        mDirection = appInterface.inflateDirectionContainer();
        mDirection.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppInterface.onCurrentLocationTapped();
            }
        });
        // One item only, so the square has a single page; getView ignores convertView and always
        // returns the same LinearLayout.
        square.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return mSquareIdentifier;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return mPage;
            }
        });
        // If there is no engine yet, no listener is added, and route changes are picked up only by
        // the timer.
        final Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine != null) {
            mGuidance = engine.getActiveGuidanceManager();
            mGuidance.addListener(mGuidanceListener);
        }
        // Runs the first update synchronously on the constructing thread and starts the one-second
        // schedule.
        mUpdate.run();
    }

    /** Stops the updates; the square keeps what it shows last. */
    public void destroy() {
        mDestroyed = true;
        // The null token removes every pending callback and message: the timer and any
        // route-change update already posted.
        mHandler.removeCallbacksAndMessages(null);
        if (mGuidance != null) {
            mGuidance.removeListener(mGuidanceListener);
            mGuidance = null;
        }
        // Safe to release here because update returns early once mDestroyed is set, so it never
        // fills the buffer again.
        mGuidanceInfo.release();
    }

    private void update() {
        final Engine engine = EngineManager.getEngineManager().getEngine();
        if (mDestroyed || engine == null) {
            return;
        }
        engine.getActiveGuidanceManager().getGuidanceInfo(mGuidanceInfo);
        final ActiveGuidanceManager.State state = mGuidanceInfo.getState();
        // Guidance counts as active only if an instruction is still ahead. For example, next index
        // 5 of 5 instructions (the route is finished) falls back to the location view.
        final boolean guiding = state != ActiveGuidanceManager.State.STATE_INACTIVE
                && state != ActiveGuidanceManager.State.STATE_CALCULATING
                && mGuidanceInfo.getNextInstructionIx() < mGuidanceInfo.getInstructionCount();
        // This also detaches the direction view, which is why showLocation checks for a parent
        // before adding it.
        mPage.removeAllViews();
        if (guiding) {
            showInstructions();
        } else {
            showLocation(engine);
        }
    }

    private void showInstructions() {
        final MutableLong time = new MutableLong();
        final MutableLong distance = new MutableLong();
        // Caps the rows at MAX_INSTRUCTIONS without running past the end. For example, next index
        // 8 of 10 instructions gives rows for ix 8 and 9 only.
        final long last = Math.min(mGuidanceInfo.getInstructionCount(), mGuidanceInfo.getNextInstructionIx() + MAX_INSTRUCTIONS);
        for (long ix = mGuidanceInfo.getNextInstructionIx(); ix < last; ix++) {
            final GuidanceInstruction instruction = mGuidanceInfo.getInstruction(ix);
            // Fills the reused time and distance holders; only the distance is shown.
            mGuidanceInfo.getTimeAndDistanceToInstruction(ix, time, distance);
            final AppInterface.InstructionViewContainer row = mAppInterface.inflateInsructionView(mPage);
            row.mInstructionTypeIconView.setImageResource(turnIcon(instruction));
            row.mInstructionRoadNameView.setText(instruction.getName());
            // Splits the text at its first space into value and unit, so a text such as "1.2 km"
            // becomes "1.2" and "km".
            final String[] valueAndUnit = UnitFormat.stringForDistance(distance.mValue).split(" ", 2);
            row.mInstructionDistanceAwayView.setText(valueAndUnit[0]);
            row.mInstructionDistanceAwayUnitView.setText(valueAndUnit.length > 1 ? valueAndUnit[1] : "");
            // Copied into finals so that each row's listener keeps its own index and position.
            final long instructionID = ix;
            final GeographicCoord position = instruction.getPosition();
            row.mInstructionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAppInterface.onInstructionTapped(instructionID, position);
                }
            });
            mPage.addView(row.mInstructionView);
        }
    }

    private static int turnIcon(GuidanceInstruction instruction) {
        // The destination gets its own icon whatever its direction.
        if (instruction.getType() == GuidanceInstruction.Type.TYPE_DESTINATION) {
            return R.drawable.adp_guidanceutility_circlecentersmall_icon;
        }
        switch (instruction.getDirection()) {
            case DIRECTION_LEFT:
                return R.drawable.adp_guidanceutility_leftturnsmall_icon;
            case DIRECTION_RIGHT:
                return R.drawable.adp_guidanceutility_rightturnsmall_icon;
            case DIRECTION_UTURN:
                return R.drawable.adp_guidanceutility_uturnleftsmall_icon;
            // Every other direction, straight included, gets the straight icon.
            default:
                return R.drawable.adp_guidanceutility_straightsmall_icon;
        }
    }

    private void showLocation(Engine engine) {
        if (mDirection.mView.getParent() == null) {
            mPage.addView(mDirection.mView);
        }
        final GPSLocation fix = engine.getLocationProvider().getLocation();
        if (fix == null) {
            mDirection.mNoGPSView.setVisibility(View.VISIBLE);
            // The blink is started only once; it stays set across updates until a fix clears it.
            if (mDirection.mAnimateNoGPSView && mDirection.mNoGPSView.getAnimation() == null) {
                final Animation blink = new AlphaAnimation(1f, 0.2f);
                // Each fade lasts half the update interval, and REVERSE makes one fade-out and
                // fade-in take a full second.
                blink.setDuration(UPDATE_INTERVAL_MS / 2);
                blink.setRepeatMode(Animation.REVERSE);
                blink.setRepeatCount(Animation.INFINITE);
                mDirection.mNoGPSView.startAnimation(blink);
            }
            mDirection.mDirectionView.setText("");
            mDirection.mStreetView.setText("");
            return;
        }
        try {
            // A fix stops the blink and hides the indicator.
            mDirection.mNoGPSView.clearAnimation();
            mDirection.mNoGPSView.setVisibility(View.GONE);
            // Folds negative and large headings into 0 to 360. For example, -30 gives (-30 % 360 +
            // 360) % 360 = 330.
            final float heading = ((fix.getHeading() % 360) + 360) % 360;
            // Rounds to the nearest of eight 45-degree sectors, and the modulo maps 360 back to
            // north. For example, 350 / 45 = 7.78, which rounds to 8, and 8 % 8 = 0 gives "N".
            mDirection.mDirectionView.setText(COMPASS_POINTS[Math.round(heading / 45) % COMPASS_POINTS.length]);
            mDirection.mVPIView.setRotation(heading);
            mDirection.mStreetView.setText(nearestStreet(engine.getMapData(), fix.getPosition()));
        } finally {
            // The fix is released on every path after it is obtained, even when a view call
            // throws.
            fix.release();
        }
    }

    private static String nearestStreet(MapData mapData, GeographicCoord position) {
        String street = "";
        // Starts at the limit, so only places within STREET_DISTANCE_METRES count; because of <=,
        // a tie goes to the later place.
        double nearest = STREET_DISTANCE_METRES;
        for (MapData.Place place : mapData.mPlaces) {
            final double metres = RouteResult.metres(position, place.mPosition);
            // A place with a null or empty street is skipped, however near it is.
            if (place.mStreet != null && !place.mStreet.isEmpty() && metres <= nearest) {
                nearest = metres;
                street = place.mStreet;
            }
        }
        return street;
    }
}
