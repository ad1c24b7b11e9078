package com.quanotra.SmartEco.Location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client-side wrapper around the bound LocationProviderService. Operations requested before the
 * service is connected are queued and applied once it is.
 */
public class WrappedLocationManager {

    /**
     * Allows clients to register for location updates.
     */
    public interface LocationListener {

        /**
         * Called when the location has changed.
         *
         * @param aLocationSourceType The type of location source.
         * @param aLocation           The location.
         */
        void onLocationChanged(final LocationSourceType aLocationSourceType, final Location aLocation);

        /**
         * Called when the status of the location service is changed.
         *
         * @param aLocationSourceType The type of location source.
         * @param aStatus             The new status.
         * @param aBundle             Optional extra data regarding the status.
         */
        void onStatusChanged(final LocationSourceType aLocationSourceType, final int aStatus, final Bundle aBundle);

    }

    private static final String LOG_TAG = "WrappedLocationManager";

    private static final boolean TRACE_LOGGING_ENABLED = false;

    /**
     * Created when the class loads. getSharedInstance always returns this same object.
     */
    private static WrappedLocationManager mSharedManager = new WrappedLocationManager();

    private ServiceConnection mLocationService;

    /**
     * Container for all data which must be synchronized amongst threads.
     */
    private final SynchronizedState mSynchronizedState = new SynchronizedState();

    /**
     * Keyed by the listener object, so each listener has one entry. Removal requires the same
     * object that was registered.
     */
    private final HashMap<LocationListener, LocationListenerData> mLocationListeners = new HashMap<LocationListener, LocationListenerData>();

    private final HashMap<GpsStatus.NmeaListener, NMEAListenerData> mNMEAListeners = new HashMap<GpsStatus.NmeaListener, NMEAListenerData>();

    private final AtomicBoolean mConnectionAttempted = new AtomicBoolean(false);

    /**
     * The values are copied under the lock so that posting to handlers happens without holding it,
     * and adds or removes during the loop cannot disturb the iteration.
     */
    private void resubscribeLocationListeners(final ILocationProviderService aLocationProviderService) {
        List<LocationListenerData> locationListenerData;
        synchronized (mLocationListeners) {
            locationListenerData = new ArrayList<LocationListenerData>(mLocationListeners.values());
        }
        for (LocationListenerData locationListenerDatum : locationListenerData) {
            locationListenerDatum.asyncSubscribeToService(aLocationProviderService);
        }
    }

    /**
     * The values are copied under the lock so that posting to handlers happens without holding it,
     * and adds or removes during the loop cannot disturb the iteration.
     */
    private void resubscribeNMEAListeners(final ILocationProviderService aLocationProviderService) {
        List<NMEAListenerData> nmeaListenerData;
        synchronized (mNMEAListeners) {
            nmeaListenerData = new ArrayList<NMEAListenerData>(mNMEAListeners.values());
        }
        for (NMEAListenerData nmeaListenerDatum : nmeaListenerData) {
            nmeaListenerDatum.asyncSubscribeToService(aLocationProviderService);
        }
    }

    /**
     * Replays calls made while unbound in a fixed order rather than call order: net pauses, manual
     * location, then GPS or log playback, then cancel of manual location, then net resumes. A
     * RemoteException from any step skips all the steps after it.
     */
    private static void processQueuedOperations(final ILocationProviderService aLocationProviderService, final QueuedOperations aQueuedOperations) {
        try {
            // mPauseCount is a net count, so only one of the two loops runs. For example, pause,
            // pause, resume gives 1 and one pause() call; resume, resume gives -2 and two resume()
            // calls.
            for (int pauseCount = 0; pauseCount < aQueuedOperations.mPauseCount; pauseCount++) {
                aLocationProviderService.pause();
            }
            if (aQueuedOperations.mManualLocation != null) {
                aLocationProviderService.setManualLocation(aQueuedOperations.mManualLocation);
            }
            // At most one of these is set, because each QueuedOperations setter clears the other,
            // so the last of useGPSLocation/playBackLog made while unbound wins.
            if (aQueuedOperations.mUseGPSLocation) {
                aLocationProviderService.useGPSLocation(aQueuedOperations.mUseCarLocation);
            } else if (aQueuedOperations.mLogFileToPlayBack != null) {
                aLocationProviderService.playBackLog(aQueuedOperations.mLogFileToPlayBack);
            }
            // setManualLocation and cancelManualLocation on the queue clear each other, so only
            // the last of the two requests takes effect here.
            if (aQueuedOperations.mCancelManualLocation) {
                aLocationProviderService.cancelManualLocation();
            }
            for (int pauseCount = 0; pauseCount < -aQueuedOperations.mPauseCount; pauseCount++) {
                aLocationProviderService.resume();
            }
        } catch (final RemoteException e) {
            Logger.e(LOG_TAG, "Exception when processing queued location service operations.", e);
        }
    }

    private void startMonitoringForLastKnownLocation(final ILocationProviderService aLocationProviderService) {
        try {
            // This internal listener records every update as the last known location, whether or
            // not any client listener is registered. Status changes are ignored.
            aLocationProviderService.monitorLocationUpdates(new ILocationListener.Stub() {
                @Override
                public void onLocationChanged(final int aLocationSourceType, final Location aLocation) throws RemoteException {
                    synchronized (mSynchronizedState) {
                        mSynchronizedState.mLastKnownLocation = aLocation;
                        // The int is an index into LocationSourceType.values(), so both sides of
                        // the binder must agree on the enum order. An index outside the enum
                        // throws ArrayIndexOutOfBoundsException.
                        mSynchronizedState.mLastKnownLocationSourceType = LocationSourceType.values()[aLocationSourceType];
                    }
                }

                @Override
                public void onStatusChanged(final int aLocationSourceType, final int aStatus, final Bundle aBundle) throws RemoteException {
                }
            });
        } catch (final RemoteException e) {
            Logger.e(LOG_TAG, "monitorLocationUpdates: RemoteException", e);
        }
    }

    /**
     * Connects to the service, seeding the last known location from the last GPS fix.
     *
     * @param aApplicationContext The application context.
     * @param aLastGPSFixManager  Source of the last GPS fix.
     */
    public void connectToService(final Context aApplicationContext, final LastGPSFixManager aLastGPSFixManager) {
        // getAndSet makes only the first call bind. Later calls are no-ops until
        // disconnectFromService resets the flag.
        if (mConnectionAttempted.getAndSet(true)) {
            Logger.v(LOG_TAG, "Not connecting as a connection attempt has already been made.");
        } else {
            synchronized (mSynchronizedState) {
                // Seeds a last known location so that requestLocationUpdates with
                // aImmediatelyCallWithLastLocation has a value before the service connects. The
                // time is now, not the time of the stored fix, and the source is always GPS.
                final Location lastGpsFix = new Location(LocationManager.GPS_PROVIDER);
                lastGpsFix.setLatitude(aLastGPSFixManager.getLatitude());
                lastGpsFix.setLongitude(aLastGPSFixManager.getLongitude());
                lastGpsFix.setTime(System.currentTimeMillis());
                mSynchronizedState.mLastKnownLocation = lastGpsFix;
                mSynchronizedState.mLastKnownLocationSourceType = LocationSourceType.GPS;
            }
            final Intent serviceIntent = new Intent(aApplicationContext, LocationProviderService.class);
            mLocationService = new ServiceConnection() {

                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    ILocationProviderService locationProviderService = ILocationProviderService.Stub.asInterface(service);
                    QueuedOperations queuedOperations;
                    // Publishing the service and taking the queue in one lock means every later
                    // call either sees the service and calls it directly, or has already been
                    // queued and is replayed below.
                    synchronized (mSynchronizedState) {
                        mSynchronizedState.mLocationProviderService = locationProviderService;
                        queuedOperations = mSynchronizedState.mQueuedOperations;
                        mSynchronizedState.mQueuedOperations = null;
                    }
                    // Resubscription is only posted to each listener's handler, so it may run
                    // after the queued operations below have been sent.
                    resubscribeLocationListeners(locationProviderService);
                    resubscribeNMEAListeners(locationProviderService);
                    startMonitoringForLastKnownLocation(locationProviderService);
                    if (queuedOperations != null) {
                        processQueuedOperations(locationProviderService, queuedOperations);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The service's process has gone and took its listeners with it. Until the
                    // system reconnects it, calls queue as before the first connect, and the
                    // listeners subscribe again then.
                    Logger.v(LOG_TAG, "Disconnected from service.");
                    synchronized (mSynchronizedState) {
                        mSynchronizedState.mLocationProviderService = null;
                    }
                    synchronized (mLocationListeners) {
                        for (LocationListenerData locationListenerDatum : mLocationListeners.values()) {
                            locationListenerDatum.mSubscribed = false;
                        }
                    }
                    synchronized (mNMEAListeners) {
                        for (NMEAListenerData nmeaListenerDatum : mNMEAListeners.values()) {
                            nmeaListenerDatum.mSubscribed = false;
                        }
                    }
                }
            };
            // BIND_AUTO_CREATE starts the service if it is not already running. Until
            // onServiceConnected runs, operations are queued.
            aApplicationContext.bindService(serviceIntent, mLocationService, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Disconnects from the service.
     *
     * @param aApplicationContext The application context.
     */
    public void disconnectFromService(final Context aApplicationContext) {
        // Resetting the flag lets a later connectToService bind again. A call made without a prior
        // connect does nothing.
        if (!mConnectionAttempted.getAndSet(false)) {
            Logger.v(LOG_TAG, "Not disconnecting as a connection attempt hasn't been made.");
        } else {
            aApplicationContext.unbindService(mLocationService);
            synchronized (mSynchronizedState) {
                // With the service cleared, playBackLog, setManualLocation, cancelManualLocation,
                // useGPSLocation, pause and resume queue again, and new listeners are only stored.
                mSynchronizedState.mLocationProviderService = null;
            }
            // An unbound service forgets its listeners, so they subscribe again on the next connect.
            synchronized (mLocationListeners) {
                for (LocationListenerData locationListenerDatum : mLocationListeners.values()) {
                    locationListenerDatum.mSubscribed = false;
                }
            }
            synchronized (mNMEAListeners) {
                for (NMEAListenerData nmeaListenerDatum : mNMEAListeners.values()) {
                    nmeaListenerDatum.mSubscribed = false;
                }
            }
        }
    }

    /**
     * Adds an NMEA listener. The listener will automatically be receiving messages on the current thread.
     *
     * @param aListener The listener. To remove the listener later, it must be the same object.
     * @return Whether or not the listener was able to be added.
     */
    public boolean addNmeaListener(final GpsStatus.NmeaListener aListener) {
        boolean listenerAdded;
        // Looper.myLooper() is null on threads that never prepared a looper, and callbacks need
        // one to be posted to.
        Looper threadLooper = Looper.myLooper();
        if (null == threadLooper) {
            final String errorMessage = "Cannot request NMEA updates on a thread without a looper.";
            Logger.e(LOG_TAG, "Listener " + aListener + " tried to request NMEA updates on a thread with no looper.");
            throw new IllegalArgumentException(errorMessage);
        } else {
            listenerAdded = addNmeaListener(aListener, threadLooper);
        }
        return listenerAdded;
    }

    /**
     * Adds an NMEA listener. The listener will receive all updates on the looper provided.
     *
     * @param aListener The listener. To remove the listener later, it must be the same object.
     * @param aLooper   The looper that all listener callback methods will be called on.
     * @return Whether or not the listener was able to be added.
     */
    public boolean addNmeaListener(final GpsStatus.NmeaListener aListener, final Looper aLooper) {
        // This stays true when the service is not yet bound or the listener was already added. It
        // becomes false only when the service rejects the subscription or throws, and in that case
        // the listener is taken back out of the map.
        boolean listenerAdded = true;
        NMEAListenerData nmeaListenerData = new NMEAListenerData(aListener, aLooper);
        boolean updatesAlreadySubscribed;

        // synchronize on mNMEAListeners to avoid a race condition between addNmeaListener/resubscribeNMEAListeners
        synchronized (mNMEAListeners) {
            // A duplicate keeps its original entry and looper. The new NMEAListenerData is
            // dropped.
            if (mNMEAListeners.containsKey(aListener)) {
                updatesAlreadySubscribed = true;
            } else {
                updatesAlreadySubscribed = false;
                mNMEAListeners.put(aListener, nmeaListenerData);
            }
        }

        if (updatesAlreadySubscribed) {
            Logger.w(LOG_TAG, "Tried to subscribe a listener for updates when it was already subscribed.");
        } else {
            ILocationProviderService locationProviderService;
            synchronized (mSynchronizedState) {
                locationProviderService = mSynchronizedState.mLocationProviderService;
            }
            if (null != locationProviderService) {
                if (!nmeaListenerData.subscribeToService(locationProviderService)) {
                    synchronized (mNMEAListeners) {
                        mNMEAListeners.remove(aListener);
                        listenerAdded = false;
                    }
                }
            }
        }

        return listenerAdded;
    }

    /**
     * Removes an NMEA listener if it is currently added.
     *
     * @param aListener The listener. To remove the listener later, it must be the same object.
     */
    public void removeNmeaListener(final GpsStatus.NmeaListener aListener) {
        NMEAListenerData nmeaListenerData;
        // sync on mNMEAListeners to avoid removing a listener during 'resubscribeNMEAListeners'
        synchronized (mNMEAListeners) {
            // Removing an unknown listener returns null and nothing else happens.
            nmeaListenerData = mNMEAListeners.remove(aListener);
        }
        if (nmeaListenerData != null) {
            // Marking the listener removed before unsubscribing makes callbacks already posted to
            // its handler, and any pending async subscription, do nothing.
            nmeaListenerData.markAsRemoved();
            ILocationProviderService locationProviderService;
            synchronized (mSynchronizedState) {
                locationProviderService = mSynchronizedState.mLocationProviderService;
            }
            if (null != locationProviderService) {
                nmeaListenerData.unsubscribeFromService(locationProviderService);
            }
        }
    }

    /**
     * Register for location updates. Defers to the current thread looper for callbacks.
     *
     * @param aMinTimeIntervalMilliseconds     The minimum time between updates.
     * @param aMinDistanceIntervalMeters       The minimum distance between location changes.
     * @param aListener                        A callback for receiving location updates. To stop receiving updates, the same object must be passed to 'removeUpdates'.
     * @param aImmediatelyCallWithLastLocation Whether or not to immediately pass the last known location to the listener if one is available.
     * @throws IllegalArgumentException If the current thread does not have a looper.
     */
    public void requestLocationUpdates(final long aMinTimeIntervalMilliseconds, final float aMinDistanceIntervalMeters, final LocationListener aListener,
                                       final boolean aImmediatelyCallWithLastLocation) {
        Looper threadLooper = Looper.myLooper();
        if (null == threadLooper) {
            final String errorMessage = "Cannot request location updates on a thread without a looper.";
            Logger.e(LOG_TAG, "Listener " + aListener + " tried to request location updates on a thread with no looper.");
            throw new IllegalArgumentException(errorMessage);
        } else {
            requestLocationUpdates(aMinTimeIntervalMilliseconds, aMinDistanceIntervalMeters, aListener, aImmediatelyCallWithLastLocation, threadLooper);
        }
    }

    /**
     * Register for location updates.
     *
     * @param aMinTimeIntervalMilliseconds     The minimum time between updates.
     * @param aMinDistanceIntervalMeters       The minimum distance between location changes.
     * @param aListener                        A callback for receiving location updates. To stop receiving updates, the same object must be passed to 'removeUpdates'.
     * @param aImmediatelyCallWithLastLocation Whether or not to immediately pass the last known location to the listener if one is available.
     * @param aLooper                          The looper that all listener callback methods will be called on.
     * @throws IllegalArgumentException If the listener could not be registered with the service.
     */
    public void requestLocationUpdates(final long aMinTimeIntervalMilliseconds, final float aMinDistanceIntervalMeters, final LocationListener aListener,
                                       final boolean aImmediatelyCallWithLastLocation, final Looper aLooper) {
        LocationListenerData locationListenerData = new LocationListenerData(aMinTimeIntervalMilliseconds, aMinDistanceIntervalMeters, aListener, aLooper);
        LocationListenerData previousListenerData;
        ILocationProviderService locationProviderService;
        Location lastKnownLocation;
        LocationSourceType lastKnownLocationSourceType;
        // Lock order is mSynchronizedState then mLocationListeners. No code here takes them the
        // other way round, so this nesting cannot deadlock.
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
            lastKnownLocation = mSynchronizedState.mLastKnownLocation;
            lastKnownLocationSourceType = mSynchronizedState.mLastKnownLocationSourceType;
            // register while holding the state lock so that a service connecting concurrently resubscribes this listener
            synchronized (mLocationListeners) {
                // A put for a listener already in the map replaces its data with the new interval
                // and looper. The replaced data is unsubscribed below.
                previousListenerData = mLocationListeners.put(aListener, locationListenerData);
            }
        }
        if (previousListenerData != null) {
            previousListenerData.markAsRemoved();
            if (locationProviderService != null) {
                previousListenerData.unsubscribeFromService(locationProviderService);
            }
        }
        // This call is made directly on the calling thread, not posted to aLooper, and it happens
        // before the listener is subscribed to the service.
        if (aImmediatelyCallWithLastLocation && lastKnownLocation != null) {
            aListener.onLocationChanged(lastKnownLocationSourceType, lastKnownLocation);
        }
        // While unbound this returns normally. The listener stays in the map and is subscribed
        // from onServiceConnected.
        if (locationProviderService != null) {
            if (!locationListenerData.subscribeToService(locationProviderService)) {
                synchronized (mLocationListeners) {
                    mLocationListeners.remove(aListener);
                }
                final String errorMessage = "Could not register location listener for updates.";
                // Thrown only when a bound service rejects the subscription or throws. The
                // listener has already been removed from the map by then.
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }

    /**
     * Stops receiving callbacks for the provided location listener.
     *
     * @param aListener The listener. To remove the listener later, it must be the same object.
     */
    public void removeUpdates(final LocationListener aListener) {
        LocationListenerData locationListenerData;
        // sync on mLocationListeners to avoid removing a listener during 'resubscribeLocationListeners'
        synchronized (mLocationListeners) {
            locationListenerData = mLocationListeners.remove(aListener);
        }
        if (locationListenerData != null) {
            // Marking the listener removed before unsubscribing makes callbacks already posted to
            // its handler, and any pending async subscription, do nothing.
            locationListenerData.markAsRemoved();
            ILocationProviderService locationProviderService;
            synchronized (mSynchronizedState) {
                locationProviderService = mSynchronizedState.mLocationProviderService;
            }
            if (null != locationProviderService) {
                locationListenerData.unsubscribeFromService(locationProviderService);
            }
        }
    }

    /**
     * Returns the shared instance of the manager.
     */
    public static WrappedLocationManager getSharedInstance() {
        return mSharedManager;
    }

    /**
     * Plays back the requested log file.
     *
     * @param aSourceLogFile The log file to play back.
     */
    public void playBackLog(final String aSourceLogFile) {
        ILocationProviderService locationProviderService;
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
            if (locationProviderService == null) {
                // The queue is created on the first operation made while unbound and is handed off
                // and cleared in onServiceConnected.
                if (mSynchronizedState.mQueuedOperations == null) {
                    mSynchronizedState.mQueuedOperations = new QueuedOperations();
                }
                mSynchronizedState.mQueuedOperations.playBackLog(aSourceLogFile);
                return;
            }
        }
        try {
            locationProviderService.playBackLog(aSourceLogFile);
        } catch (final RemoteException e) {
            Logger.e(LOG_TAG, "playBackLog: RemoteException", e);
        }
    }

    /**
     * Sets the location to a custom location.
     *
     * @param aNewManualLocation The new location.
     */
    public void setManualLocation(final Location aNewManualLocation) {
        ILocationProviderService locationProviderService;
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
            if (locationProviderService == null) {
                if (mSynchronizedState.mQueuedOperations == null) {
                    mSynchronizedState.mQueuedOperations = new QueuedOperations();
                }
                mSynchronizedState.mQueuedOperations.setManualLocation(aNewManualLocation);
                return;
            }
        }
        try {
            locationProviderService.setManualLocation(aNewManualLocation);
        } catch (final RemoteException e) {
            Logger.e(LOG_TAG, "setManualLocation: RemoteException", e);
        }
    }

    /**
     * Cancels the current manual location.
     */
    public void cancelManualLocation() {
        ILocationProviderService locationProviderService;
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
            if (locationProviderService == null) {
                if (mSynchronizedState.mQueuedOperations == null) {
                    mSynchronizedState.mQueuedOperations = new QueuedOperations();
                }
                mSynchronizedState.mQueuedOperations.cancelManualLocation();
                return;
            }
        }
        try {
            locationProviderService.cancelManualLocation();

        } catch (final RemoteException e) {
            Logger.e(LOG_TAG, "cancelManualLocation: RemoteException", e);
        }
    }

    /**
     * Switches back to the GPS location, stopping log playback.
     *
     * @param aUseCarLocationSource Whether or not to use the location reported by the car.
     */
    public void useGPSLocation(final boolean aUseCarLocationSource) {
        ILocationProviderService locationProviderService;
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
            if (locationProviderService == null) {
                if (mSynchronizedState.mQueuedOperations == null) {
                    mSynchronizedState.mQueuedOperations = new QueuedOperations();
                }
                mSynchronizedState.mQueuedOperations.useGPSLocation(aUseCarLocationSource);
                return;
            }
        }
        try {
            locationProviderService.useGPSLocation(aUseCarLocationSource);
        } catch (final RemoteException e) {
            Logger.e(LOG_TAG, "useGPSLocation: RemoteException", e);
        }
    }

    /**
     * Returns whether or not manual location is active; false while the service is not connected.
     */
    public boolean isManualLocationActive() {
        // Stays false when unbound or when the remote call throws.
        boolean returnValue = false;
        ILocationProviderService locationProviderService;
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
        }
        try {
            if (locationProviderService != null) {
                returnValue = locationProviderService.isManualLocationActive();
            }
        } catch (final RemoteException e) {
            Logger.e(LOG_TAG, "isManualLocationActive: RemoteException", e);
        }
        return returnValue;
    }

    /**
     * Pauses location updates until 'resume' is called.
     */
    public void pause() {
        ILocationProviderService locationProviderService;
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
        }
        // While unbound, pause and resume only adjust the net pause count in the queue.
        if (locationProviderService == null) {
            if (mSynchronizedState.mQueuedOperations == null) {
                mSynchronizedState.mQueuedOperations = new QueuedOperations();
            }
            mSynchronizedState.mQueuedOperations.pause();
        } else {
            try {
                locationProviderService.pause();
            } catch (final RemoteException e) {
                Logger.e(LOG_TAG, "pause: RemoteException", e);
            }
        }
    }

    /**
     * Resumes location updates after 'pause' is called.
     */
    public void resume() {
        ILocationProviderService locationProviderService;
        synchronized (mSynchronizedState) {
            locationProviderService = mSynchronizedState.mLocationProviderService;
        }
        if (locationProviderService == null) {
            if (mSynchronizedState.mQueuedOperations == null) {
                mSynchronizedState.mQueuedOperations = new QueuedOperations();
            }
            mSynchronizedState.mQueuedOperations.resume();
        } else {
            try {
                locationProviderService.resume();
            } catch (final RemoteException e) {
                Logger.e(LOG_TAG, "resume: RemoteException", e);
            }
        }
    }

    /**
     * Contains items which need to be synchronized.
     */
    private static class SynchronizedState {

        ILocationProviderService mLocationProviderService;

        QueuedOperations mQueuedOperations;

        Location mLastKnownLocation;

        LocationSourceType mLastKnownLocationSourceType;

    }

    /**
     * Contains data about queued location manager operations while the LocationProviderService is not yet bound.
     */
    private static class QueuedOperations {

        String mLogFileToPlayBack;

        Location mManualLocation;

        boolean mUseGPSLocation;

        boolean mCancelManualLocation;

        /**
         * Net number of pause() minus resume() calls made while unbound. It is negative when
         * resumes outnumber pauses.
         */
        int mPauseCount;

        /**
         * Sent only with useGPSLocation, and only when GPS wins over log playback.
         */
        private boolean mUseCarLocation;

        void playBackLog(String aSourceLogFile) {
            mUseGPSLocation = false;
            mLogFileToPlayBack = aSourceLogFile;
        }

        public void setManualLocation(Location aNewManualLocation) {
            mManualLocation = aNewManualLocation;
            mCancelManualLocation = false;
        }

        public void cancelManualLocation() {
            mManualLocation = null;
            mCancelManualLocation = true;
        }

        public void useGPSLocation(boolean aUseCarLocationSource) {
            mUseGPSLocation = true;
            mLogFileToPlayBack = null;
            mUseCarLocation = aUseCarLocationSource;
        }

        public void pause() {
            mPauseCount++;
        }

        public void resume() {
            mPauseCount--;
        }

    }

    /**
     * Binder-side listener. It moves service callbacks from a binder thread onto the client's
     * looper and tracks whether it is subscribed.
     */
    private static class LocationListenerData extends ILocationListener.Stub {

        private final long mMinTime;

        private final float mMinDistance;

        // handler for where the listener callbacks will occur
        private final Handler mHandler;

        private final LocationListener mLocationListener;

        // false when unsubscribed, true when subscribed
        private boolean mSubscribed;

        /**
         * Set once by markAsRemoved and never cleared. Once set, callbacks and subscription
         * attempts are skipped.
         */
        private boolean mRemoved;

        LocationListenerData(final long aMinTime, final float aMinDistance, final LocationListener aLocationListener, final Looper aLooper) {
            this.mLocationListener = aLocationListener;
            this.mHandler = new Handler(aLooper);
            this.mMinTime = aMinTime;
            this.mMinDistance = aMinDistance;
            this.mRemoved = false;
            this.mSubscribed = false;
        }

        /**
         * Marks this listener as removed so that callbacks still queued on the handler are dropped.
         */
        void markAsRemoved() {
            // removal is only race-free when done on the thread processing the handler
            if (Looper.myLooper() != mHandler.getLooper()) {
                // This only logs. The flag is still set, so a callback already running on the
                // handler thread may still be delivered.
                Logger.e(LOG_TAG, "Potential race condition between location listener callbacks and removing the listener.");
            }
            mRemoved = true;
        }

        @Override
        public void onLocationChanged(final int aLocationSourceType, final Location aLocation) throws RemoteException {
            // The removal check is made when the posted Runnable runs, not when it is posted, so
            // callbacks queued before removeUpdates are dropped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mRemoved) {
                        mLocationListener.onLocationChanged(LocationSourceType.values()[aLocationSourceType], aLocation);
                    }
                }
            });
        }

        @Override
        public void onStatusChanged(final int aLocationSourceType, final int aStatus, final Bundle aBundle) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mRemoved) {
                        mLocationListener.onStatusChanged(LocationSourceType.values()[aLocationSourceType], aStatus, aBundle);
                    }
                }
            });
        }

        /**
         * Calls the service only when not yet subscribed and not removed. Otherwise it returns the
         * current state, which is false for a removed listener.
         */
        boolean subscribeToService(ILocationProviderService locationProviderService) {
            if (!mSubscribed && !mRemoved) {
                try {
                    mSubscribed = locationProviderService.requestLocationUpdates(mMinTime, mMinDistance, this);
                } catch (final RemoteException e) {
                    Logger.e(LOG_TAG, "requestLocationUpdates: RemoteException", e);
                    mSubscribed = false;
                }
            }
            return mSubscribed;
        }

        void asyncSubscribeToService(final ILocationProviderService aLocationProviderService) {
            // a listener can call removeUpdates anytime, so we add this subscription call to the handler's queue
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    subscribeToService(aLocationProviderService);
                }
            });
        }

        void unsubscribeFromService(ILocationProviderService locationProviderService) {
            if (mSubscribed) {
                // The flag is cleared before the remote call, so a RemoteException still leaves
                // the listener marked as unsubscribed.
                mSubscribed = false;
                try {
                    locationProviderService.removeUpdates(this);
                } catch (final RemoteException e) {
                    Logger.e(LOG_TAG, "removeUpdates: RemoteException", e);
                }
            }
        }

    }

    /**
     * Binder-side NMEA listener. It follows the same subscription and removal rules as
     * LocationListenerData.
     */
    private static class NMEAListenerData extends INMEAListener.Stub {

        // handler for where the listener callbacks will occur
        private final Handler mHandler;

        private final GpsStatus.NmeaListener mNMEAListener;

        // false when unsubscribed, true when subscribed
        private boolean mSubscribed;

        private boolean mRemoved;

        NMEAListenerData(final GpsStatus.NmeaListener aNMEAListener, final Looper aLooper) {
            this.mNMEAListener = aNMEAListener;
            this.mHandler = new Handler(aLooper);
            this.mRemoved = false;
            this.mSubscribed = false;
        }

        /**
         * Marks this listener as removed so that callbacks still queued on the handler are dropped.
         */
        void markAsRemoved() {
            // removal is only race-free when done on the thread processing the handler
            if (Looper.myLooper() != mHandler.getLooper()) {
                Logger.e(LOG_TAG, "Potential race condition between NMEA listener callbacks and removing the listener.");
            }
            mRemoved = true;
        }

        @Override
        public void onNmeaReceived(final long aTimestamp, final String aNmeaSentence) throws RemoteException {
            // The removal check is made when the posted Runnable runs, so sentences queued before
            // removeNmeaListener are dropped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mRemoved) {
                        mNMEAListener.onNmeaReceived(aTimestamp, aNmeaSentence);
                    }
                }
            });
        }

        /**
         * Calls the service only when not yet subscribed and not removed. Otherwise it returns the
         * current state.
         */
        boolean subscribeToService(ILocationProviderService locationProviderService) {
            if (!mSubscribed && !mRemoved) {
                try {
                    mSubscribed = locationProviderService.addNmeaListener(this);
                } catch (final RemoteException e) {
                    Logger.e(LOG_TAG, "addNMEAListener: RemoteException", e);
                    mSubscribed = false;
                }
            }
            return mSubscribed;
        }

        void asyncSubscribeToService(final ILocationProviderService aLocationProviderService) {
            // a listener can call removeNmeaListener anytime, so we add this subscription call to the handler's queue
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    subscribeToService(aLocationProviderService);
                }
            });
        }

        void unsubscribeFromService(ILocationProviderService locationProviderService) {
            if (mSubscribed) {
                // The flag is cleared before the remote call, so a RemoteException still leaves
                // the listener marked as unsubscribed.
                mSubscribed = false;
                try {
                    locationProviderService.removeNmeaListener(this);
                } catch (final RemoteException e) {
                    Logger.e(LOG_TAG, "removeNMEAListener: RemoteException", e);
                }
            }
        }

    }

}
