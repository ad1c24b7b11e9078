package com.melvera.SmartGPS;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.List;

/**
 * The debug controls that drive the vehicle along the active route, put in the view group it is
 * given. Start moves the engine's position along the route's path through manual locations, a
 * step a second at the speed that the route is timed at, until the destination; Reset stops and
 * hands the position back to the GPS, so that the next start begins at the route's start; Hide
 * hides the controls. Steps are posted to the view group, so they stop with its screen.
 */
public class SimulationControlsManager {

    private static final long STEP_MILLIS = 1000;

    private final ViewGroup mViewGroup;
    private final Engine mEngine;
    /** The route's start and destinations; null until started. */
    private List<GeographicCoord> mPath;
    /** The index in mPath of the point driven to. */
    private int mNext;
    private GeographicCoord mPosition;
    /** Metres a second. */
    private float mSpeed;
    private boolean mRunning;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public SimulationControlsManager(ViewGroup viewGroup, Engine engine) {
        mViewGroup = viewGroup;
        mEngine = engine;
        addButton(R.string.ID_SETTINGS_DEBUG_SIMULATION_START, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        addButton(R.string.ID_SETTINGS_DEBUG_SIMULATION_RESET, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        addButton(R.string.ID_SETTINGS_DEBUG_SIMULATION_HIDE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewGroup.setVisibility(View.GONE);
            }
        });
    }

    public ViewGroup getViewGroup() {
        return mViewGroup;
    }

    private void addButton(int textId, View.OnClickListener listener) {
        Button button = new Button(mViewGroup.getContext());
        button.setText(textId);
        button.setOnClickListener(listener);
        mViewGroup.addView(button);
    }

    /** Drives on from where the last drive stopped, or from the start of the active route. */
    private void start() {
        if (mRunning) {
            return;
        }
        if (mPath == null) {
            RouteDirector director = mEngine.getActiveGuidanceManager().getActive();
            RouteResult route = (director == null) ? null : director.getRegistered();
            if (director != null) {
                director.release();
            }
            if (route == null) {
                return;
            }
            mPath = route.getPathPoints(null);
            mSpeed = (route.getTime() > 0) ? (float) route.getDistance() / route.getTime() : 0;
            route.release();
            mPosition = mPath.get(0);
            mNext = 1;
        }
        mRunning = true;
        step();
    }

    private void reset() {
        mRunning = false;
        mViewGroup.removeCallbacks(mStep);
        mPath = null;
        mEngine.getLocationProvider().cancelManualLocation();
    }

    /** Sets the position, then moves it a second's drive along the path. */
    private void step() {
        if (!mRunning) {
            return;
        }
        boolean arrived = (mNext == mPath.size());
        float[] distanceAndBearing = arrived ? null : distanceAndBearing(mPath.get(mNext));
        GPSLocation location = mEngine.getLocationResolver().createGPSLocation(mPosition, arrived ? 0 : mSpeed,
                arrived ? -1 : (distanceAndBearing[1] + 360) % 360);
        mEngine.getLocationProvider().setManualLocation(location);
        location.release();
        if (arrived) {
            mRunning = false;
            return;
        }
        double metres = mSpeed * STEP_MILLIS / 1000.0;
        for (; mNext < mPath.size(); mNext++) {
            GeographicCoord next = mPath.get(mNext);
            double legMetres = distanceAndBearing(next)[0];
            if (legMetres > metres) {
                double part = metres / legMetres;
                mPosition = new GeographicCoord(
                        mPosition.getLatitude() + part * (next.getLatitude() - mPosition.getLatitude()),
                        mPosition.getLongitude() + part * (next.getLongitude() - mPosition.getLongitude()));
                break;
            }
            metres -= legMetres;
            mPosition = next;
        }
        mViewGroup.postDelayed(mStep, STEP_MILLIS);
    }

    /** The metres from the position to the point, and the bearing to it in degrees (-180 to 180). */
    private float[] distanceAndBearing(GeographicCoord point) {
        float[] results = new float[2];
        android.location.Location.distanceBetween(mPosition.getLatitude(), mPosition.getLongitude(),
                point.getLatitude(), point.getLongitude(), results);
        return results;
    }
}
