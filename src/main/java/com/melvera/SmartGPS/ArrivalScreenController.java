/*
 * Watches active guidance for the moment a waypoint is passed or the destination is reached, then
 * raises a full-screen overlay that names that place. startUpdate starts a Handler loop that calls
 * update every UPDATE_INTERVAL milliseconds until stopUpdate. update compares the next-instruction
 * index with the one from the previous tick, and show fills the overlay from the instruction at
 * the place and the one before it. The shared GuidanceInfo is filled at the start of each update
 * and released at its end, so typeOf and show only run inside update.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * The arrival screen over the navigation screen (activity_arrival_screen). While it updates, from
 * startUpdate to stopUpdate, it looks at the engine's active guidance every half second; once a
 * waypoint has been passed or the destination reached, it shows that place (by the name that the
 * instruction leading to it gives) and on which side of the vehicle it lies, from the vehicle's
 * heading. Its button, resume trip at a waypoint and close at the destination, hides it.
 */
public class ArrivalScreenController {

    private static final long UPDATE_INTERVAL = 500;

    /**
     * Handler() binds to the constructing thread's looper, so the loop and every view change run
     * on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Activity mActivity;
    private final View mView;
    private final ControlBar mTopControlBar;
    private final ControlBar mBottomControlBar;
    private final int mButtonId;
    private final ActiveGuidanceManager.GuidanceInfo mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
    /** The next instruction at the last update; -1 without a calculated route. */
    private long mNextInstructionIx = -1;
    /** The instruction of the place last shown; -1 for none on this route. */
    private long mArrivalIx = -1;

    /**
     * Reposts itself after each update, so a single post keeps the loop running until
     * removeCallbacks.
     */
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            update();
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public ArrivalScreenController(Activity activity) {
        mActivity = activity;
        mView = activity.getLayoutInflater().inflate(R.layout.activity_arrival_screen, null);
        mView.setVisibility(View.GONE);
        // Laid over the activity's content at full size and GONE, so it covers the navigation
        // screen only once show makes it visible.
        activity.addContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mTopControlBar = (ControlBar) mView.findViewById(R.id.topControlBar);
        mBottomControlBar = (ControlBar) mView.findViewById(R.id.bottomControlBar);
        // The label starts empty; show sets it through the kept button id each time the overlay
        // appears. Clicking hides the overlay but leaves the update loop running.
        mButtonId = mBottomControlBar.addAction("", ControlBar.Alignment.CENTRE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.setVisibility(View.GONE);
            }
        });
    }

    public void startUpdate() {
        // Removing first keeps a repeated startUpdate from running two loops side by side.
        mHandler.removeCallbacks(mUpdate);
        mHandler.post(mUpdate);
    }

    public void stopUpdate() {
        mHandler.removeCallbacks(mUpdate);
    }

    private void update() {
        Engine engine = EngineManager.getEngineManager().getEngine();
        if (engine == null) {
            return;
        }
        engine.getActiveGuidanceManager().getGuidanceInfo(mGuidanceInfo);
        try {
            ActiveGuidanceManager.State state = mGuidanceInfo.getState();
            long next = mGuidanceInfo.getNextInstructionIx();
            long arrivalIx = -1;
            // At the destination, the place is the route's last instruction. Otherwise a waypoint
            // counts as passed when the next index has grown since the last tick and the
            // instruction just left behind is a waypoint; for example, next going from 3 to 4,
            // with instruction 3 a waypoint, gives arrivalIx 3. The mNextInstructionIx >= 0 check
            // keeps the first tick of a route from reporting anything.
            if (state == ActiveGuidanceManager.State.STATE_DESTINATION_REACHED) {
                arrivalIx = mGuidanceInfo.getInstructionCount() - 1;
            } else if (mNextInstructionIx >= 0 && next > mNextInstructionIx
                    && typeOf(next - 1) == GuidanceInstruction.Type.TYPE_WAYPOINT) {
                arrivalIx = next - 1;
            }
            boolean guiding = state != ActiveGuidanceManager.State.STATE_INACTIVE
                    && state != ActiveGuidanceManager.State.STATE_CALCULATING;
            mNextInstructionIx = guiding ? next : -1;
            // Leaving guidance clears the shown place, so the next route can show its arrivals
            // again. While guiding, mArrivalIx stops the same place from being shown on every
            // tick, for example while the destination-reached state lasts. arrivalIx must exceed 0
            // because show reads the instruction before it.
            if (!guiding) {
                mArrivalIx = -1;
            } else if (arrivalIx > 0 && arrivalIx != mArrivalIx) {
                mArrivalIx = arrivalIx;
                show(engine, arrivalIx);
            }
        } finally {
            // Released only after typeOf and show have read from it.
            mGuidanceInfo.release();
        }
    }

    private GuidanceInstruction.Type typeOf(long ix) {
        GuidanceInstruction instruction = mGuidanceInfo.getInstruction(ix);
        if (instruction == null) {
            return null;
        }
        try {
            return instruction.getType();
        } finally {
            instruction.release();
        }
    }

    private void show(Engine engine, long arrivalIx) {
        GuidanceInstruction arrival = mGuidanceInfo.getInstruction(arrivalIx);
        // the instruction before leads to the place, and names it
        GuidanceInstruction leading = mGuidanceInfo.getInstruction(arrivalIx - 1);
        try {
            boolean destination = arrival.getType() == GuidanceInstruction.Type.TYPE_DESTINATION;
            mTopControlBar.setTitle(mActivity.getString(destination ? R.string.ID_ARRIVAL_SCREEN_TITLE_DESTINATION
                    : R.string.ID_ARRIVAL_SCREEN_TITLE_WAYPOINT));
            ((TextView) mView.findViewById(R.id.arrivalPlaceName)).setText(leading.getName());
            int side = 0;
            // Without a current location, side stays 0 and the direction text is left empty.
            GPSLocation here = engine.getLocationProvider().getLocation();
            if (here != null) {
                boolean left = isOnTheLeft(here, arrival.getPosition());
                here.release();
                if (destination) {
                    side = left ? R.string.ID_ARRIVAL_SCREEN_DESINATION_ON_LEFT : R.string.ID_ARRIVAL_SCREEN_DESINATION_ON_RIGHT;
                } else {
                    side = left ? R.string.ID_ARRIVAL_SCREEN_WAYPOINT_ON_LEFT : R.string.ID_ARRIVAL_SCREEN_WAYPOINT_ON_RIGHT;
                }
            }
            ((TextView) mView.findViewById(R.id.arrivalDirection)).setText(side == 0 ? "" : mActivity.getString(side));
            mBottomControlBar.updateAction(mButtonId, mActivity.getString(destination ? R.string.ID_COMMON_CLOSE_BUTTON
                    : R.string.ID_ARRIVAL_SCREEN_RESUME_TRIP_BUTTON_TEXT), 0);
            mView.setVisibility(View.VISIBLE);
        } finally {
            arrival.release();
            leading.release();
        }
    }

    /** Whether the place lies to the left of the vehicle's heading. */
    private static boolean isOnTheLeft(GPSLocation vehicle, GeographicCoord place) {
        float[] results = new float[2];
        android.location.Location.distanceBetween(vehicle.getPosition().getLatitude(),
                vehicle.getPosition().getLongitude(), place.getLatitude(), place.getLongitude(), results);
        // results[1] is the initial bearing from vehicle to place. turn is the signed angle from
        // heading to that bearing, from -180 up to but not including 180; adding 540 makes Java's
        // signed remainder non-negative. Example: bearing 10 and heading 100 give (-90 + 540) %
        // 360 - 180 = -90, left; bearing 30 and heading 350 give (-320 + 540) % 360 - 180 = 40,
        // right.
        float turn = ((results[1] - vehicle.getHeading()) % 360 + 540) % 360 - 180;
        return turn < 0;
    }
}
