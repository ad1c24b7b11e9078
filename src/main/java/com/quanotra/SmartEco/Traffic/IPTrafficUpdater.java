package com.quanotra.SmartEco.Traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.TrafficManager;

/**
 * Keeps the engine's traffic events current: on a thread of its own it has the traffic manager
 * update around the vehicle's position at once, then every {@link #UPDATE_INTERVAL} ms, and again at
 * once when asked or when the connectivity changes.
 */
public class IPTrafficUpdater {

    static final long UPDATE_INTERVAL = 120000;

    private final Context mContext;
    private final TrafficManager mTrafficManager;
    private final LocationProvider mLocationProvider;
    private final HandlerThread mThread = new HandlerThread("IPTrafficUpdater");
    private final Handler mHandler;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            GPSLocation location = mLocationProvider.getLocation();
            if (location != null) {
                try {
                    mTrafficManager.update(location.getPosition());
                } finally {
                    location.release();
                }
            }
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startUpdateImmediately();
        }
    };

    public IPTrafficUpdater(Context context, TrafficManager trafficManager, LocationProvider locationProvider) {
        mContext = context;
        mTrafficManager = trafficManager;
        mLocationProvider = locationProvider;
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(mUpdate);
        mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Updates now, and the interval counts from then. */
    public void startUpdateImmediately() {
        mHandler.removeCallbacks(mUpdate);
        mHandler.post(mUpdate);
    }

    public void destroy() {
        mContext.unregisterReceiver(mConnectivityReceiver);
        mHandler.removeCallbacks(mUpdate);
        mThread.quit();
    }
}
