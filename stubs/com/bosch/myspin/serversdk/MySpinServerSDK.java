package com.bosch.myspin.serversdk;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.bosch.myspin.serversdk.service.client.opengl.MySpinSurfaceViewHandle;
import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the head-unit SDK (a car head unit is a device, not rebuilt here). No car is
 * connected until {@link #connect()} is called; while connected, the car's state and the NMEA
 * sentences handed to {@link #sendNmea(String)} reach the registered listeners.
 */
public final class MySpinServerSDK {

    /** Told when a car connects or disconnects. */
    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }

    /** Told of the car's voice control. */
    public interface VoiceControlListener {
    }

    private static final MySpinServerSDK sInstance = new MySpinServerSDK();

    private boolean mConnected;
    private Application mApplication;
    private final List<ConnectionStateListener> mConnectionListeners = new ArrayList<ConnectionStateListener>();
    private final List<OnCarDataChangeListener> mCarDataListeners = new ArrayList<OnCarDataChangeListener>();
    private final Map<VehicleDataListener, Long> mVehicleDataListeners = new HashMap<VehicleDataListener, Long>();
    private final Set<Dialog> mDialogs = Collections.newSetFromMap(new WeakHashMap<Dialog, Boolean>());

    private MySpinServerSDK() {
    }

    public static MySpinServerSDK sharedInstance() {
        return sInstance;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void registerApplication(Application application) throws MySpinException {
        if (application == null) {
            throw new MySpinException("No application");
        }
        mApplication = application;
    }

    public synchronized void registerConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        mConnectionListeners.add(listener);
    }

    public synchronized void unregisterConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        mConnectionListeners.remove(listener);
    }

    public synchronized void registerCarDataChangedListener(OnCarDataChangeListener listener) throws MySpinException {
        mCarDataListeners.add(listener);
    }

    public synchronized void unregisterCarDataChangedListener(OnCarDataChangeListener listener) throws MySpinException {
        mCarDataListeners.remove(listener);
    }

    public synchronized void registerVehicleDataListenerForKey(VehicleDataListener listener, long key) throws MySpinException {
        mVehicleDataListeners.put(listener, key);
    }

    public synchronized void unregisterVehicleDataListenerForKey(VehicleDataListener listener, long key) throws MySpinException {
        mVehicleDataListeners.remove(listener);
    }

    public void registerDialog(Dialog dialog) throws MySpinException {
        registerDialog(dialog, null, null);
    }

    /** Installs the given listeners on the dialog, as the head unit needs to know when it shows and goes. */
    public void registerDialog(Dialog dialog, DialogInterface.OnShowListener onShowListener,
                               DialogInterface.OnDismissListener onDismissListener) throws MySpinException {
        if (dialog == null) {
            throw new MySpinException("No dialog");
        }
        synchronized (this) {
            mDialogs.add(dialog);
        }
        if (onShowListener != null) {
            dialog.setOnShowListener(onShowListener);
        }
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
    }

    public MySpinSurfaceViewHandle registerSurfaceView(View view) {
        return new MySpinSurfaceViewHandle();
    }

    /** The connected car has a phone; asking without a car fails. */
    public synchronized boolean hasPhoneCallCapability() throws MySpinException {
        if (!mConnected) {
            throw new MySpinException("Not connected");
        }
        return true;
    }

    /** The connected car's phone calls the number (the call is logged). */
    public synchronized void initiatePhoneCall(String name, String phoneNumber) throws MySpinException {
        if (!mConnected) {
            throw new MySpinException("Not connected");
        }
        android.util.Log.i("MySpinServerSDK", "Calling " + name + " at " + phoneNumber);
    }

    /** Whether a dialog was registered to show on the car's screen (a test's own question: the device's part). */
    public synchronized boolean isRegistered(Dialog dialog) {
        return mDialogs.contains(dialog);
    }

    /** Connects a car (a test's own call: the device's part). */
    public void connect() {
        setConnected(true);
    }

    /** Disconnects the car. */
    public void disconnect() {
        setConnected(false);
    }

    private void setConnected(boolean connected) {
        List<ConnectionStateListener> listeners;
        synchronized (this) {
            if (mConnected == connected) {
                return;
            }
            if (connected && mApplication == null) {
                throw new IllegalStateException("No application registered");
            }
            mConnected = connected;
            listeners = new ArrayList<ConnectionStateListener>(mConnectionListeners);
        }
        for (ConnectionStateListener listener : listeners) {
            listener.onConnectionStateChanged(connected);
        }
    }

    /** The connected car stops or moves off. */
    public void setCarStationary(boolean stationary) {
        for (OnCarDataChangeListener listener : carDataListeners()) {
            listener.onCarStationaryStatusChanged(stationary);
        }
    }

    /** The connected car's lights switch between day and night. */
    public void setNightMode(boolean nightMode) {
        for (OnCarDataChangeListener listener : carDataListeners()) {
            listener.onDayNightModeChanged(nightMode);
        }
    }

    private synchronized List<OnCarDataChangeListener> carDataListeners() {
        return mConnected ? new ArrayList<OnCarDataChangeListener>(mCarDataListeners)
                : new ArrayList<OnCarDataChangeListener>();
    }

    /** The connected car's GPS sends an NMEA sentence: it reaches the listeners of key 1. */
    public void sendNmea(String sentence) {
        Map<VehicleDataListener, Long> listeners;
        synchronized (this) {
            if (!mConnected) {
                return;
            }
            listeners = new HashMap<VehicleDataListener, Long>(mVehicleDataListeners);
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<VehicleDataListener, Long> entry : listeners.entrySet()) {
            if (entry.getValue() == MySpinVehicleData.KEY_NMEA) {
                entry.getKey().onVehicleDataUpdate(now, new MySpinVehicleData(MySpinVehicleData.KEY_NMEA, sentence));
            }
        }
    }
}
