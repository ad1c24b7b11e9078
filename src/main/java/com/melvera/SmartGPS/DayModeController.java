/*
 * Reports day or night to a single listener. onResume first reports the night flag of the UI mode,
 * then registers with the mySPIN SDK, so the connected car's day/night changes are passed on until
 * onPause unregisters.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.OnCarDataChangeListener;

/**
 * Tells its listener whether the map should show day or night colours: on resume from the night
 * flag of the UI mode, then, while resumed, from the connected car's day/night changes (mySPIN).
 */
public class DayModeController {

    public interface OnDayModeChangedListener {
        void onDayModeChanged(boolean isDay);
    }

    private final Context mContext;
    private final OnDayModeChangedListener mListener;

    /**
     * Only the day/night callback is used; the stationary and location callbacks do nothing.
     */
    private final OnCarDataChangeListener mCarDataListener = new OnCarDataChangeListener() {
        @Override
        public void onCarStationaryStatusChanged(boolean stationary) {
        }

        @Override
        public void onDayNightModeChanged(boolean nightMode) {
            // The car reports night mode while the listener expects day, hence the inversion.
            mListener.onDayModeChanged(!nightMode);
        }

        @Override
        public void onLocationUpdate(Location location) {
        }
    };

    public DayModeController(Context context, OnDayModeChangedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void onResume() {
        // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both count as day; only UI_MODE_NIGHT_YES
        // gives night.
        int night = mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        mListener.onDayModeChanged(night != Configuration.UI_MODE_NIGHT_YES);
        try {
            MySpinServerSDK.sharedInstance().registerCarDataChangedListener(mCarDataListener);
        } catch (MySpinException e) {
            // A failed registration is only printed, and the listener keeps the value reported
            // from the UI mode.
            e.printStackTrace();
        }
    }

    public void onPause() {
        try {
            MySpinServerSDK.sharedInstance().unregisterCarDataChangedListener(mCarDataListener);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }
}
