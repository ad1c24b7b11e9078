package com.quanotra.SmartEco.Location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Service that manages the selection of the current location source and takes
 * the necessary actions to support this.
 */
public class LocationProviderService extends Service {

	private static final String LOG_TAG = "LocationProviderService";

	private static final boolean LOG_AIDL_ENABLED = false;

	/** Binder implementing the AIDL interface. */
	private AIDLImplementation mBinder;

	/** Object wrapping data that is used or read in the worker thread(s). */
	private SynchronizedState mSynchronizedState;

	/** Listener for events sent from the location sources. */
	private LocationSourceListener mLocationSourceListener;

	/** Manages the list of active Nmea callbacks. */
	private NMEAListenerTracker mNMEAListenerTracker;

	/** Manages the list of active Location callbacks. */
	private LocationListenerTracker mLocationListenerTracker;

	/** Broadcast receiver that will inform us when the screen turns on. */
	private BroadcastReceiver mResumeReceiver;

	@Override
	public void onCreate() {
		Logger.d(LOG_TAG, "onCreate");
		super.onCreate();

		// SynchronizedState starts a source in its constructor, and its events go through the
		// listener into these trackers, so the trackers are built first.
		mLocationListenerTracker = new LocationListenerTracker();
		mNMEAListenerTracker = new NMEAListenerTracker();
		mLocationSourceListener = new LocationSourceListener(this);
		mSynchronizedState = new SynchronizedState(mLocationSourceListener);
		mBinder = new AIDLImplementation();

		// Send cached location immediately
		LocationManager locationManager =
			(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		android.location.Location cachedGPSLocation =
			locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (cachedGPSLocation != null &&
			LocationProviderLocationSource.isLocationValid(cachedGPSLocation)) {

			// Broadcast cached location
			mLocationListenerTracker.notifyListeners(
				LocationSourceType.GPS,
				cachedGPSLocation);
		}

		// Create the resume receiver
		IntentFilter resumeFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mResumeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A screen-on event marks a position jump as expected. There is nothing to do if
				// the engine is not yet initialised.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Engine engine = EngineManager.getEngineManager().getEngine();
					if(engine != null) {
						engine.getLocationProvider().setLocationJumpExpected();
					}
				}
			}
		};

		registerReceiver(mResumeReceiver, resumeFilter);
	}

	@Override
	public void onDestroy() {
		Logger.d(LOG_TAG, "onDestroy");
		// Disconnects before stopping the source, so events raised while stopping are dropped
		// instead of reaching a service being torn down.
		if (mLocationSourceListener != null) {
			mLocationSourceListener.disconnectReference();
		}
		mSynchronizedState.mLocationSource.stop();

		mBinder = null;
		mSynchronizedState = null;
		mLocationSourceListener = null;
		mNMEAListenerTracker = null;
		mLocationListenerTracker = null;
		
		if(mResumeReceiver != null) {
			unregisterReceiver(mResumeReceiver);
			mResumeReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Logger.d(LOG_TAG, "onStartCommand: " + intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d(LOG_TAG, "onBind: " + intent);
		return mBinder;
	}

	private void onNewLocation(LocationSourceType sourceType, Location newLocation) {
		mLocationListenerTracker.notifyListeners(sourceType, newLocation);
	}

	private void onNewNMEA(long timestamp, String newNMEAString) {
		mNMEAListenerTracker.notifyListeners(timestamp, newNMEAString);
	}

    /** Implementation of our AIDL interface. */
	private class AIDLImplementation extends ILocationProviderService.Stub {

		@Override
		public void playBackLog(String logFileName) throws RemoteException {
			mSynchronizedState.setCurrentLocationCreator(
				new GPSLogLocationSourceCreator(logFileName));
		}

		@Override
		public void setManualLocation(android.location.Location location) throws RemoteException {
			
			Engine engine = EngineManager.getEngineManager().getEngine();
			LocationProvider locationProvider;
			GPSLocation snappedlocation;

			if (engine != null) {
				locationProvider = engine.getLocationProvider();
				snappedlocation =
					engine.getLocationResolver().createGPSLocation(
						new GeographicCoord(location.getLatitude(), location.getLongitude()),
						0.0f,
						-1.0f); // no heading data

			}
			else {
				Logger.w(LOG_TAG, "Engine has not been initialised, manual location will not be snapped");
				locationProvider = null;
				snappedlocation = null;
			}

			// Without an engine, the caller's location is used unsnapped and the provider is not
			// told about it.
			try {
				if (snappedlocation != null) {
					// We have a snapped location - copy the original location
					// (keeping eg. speed) and move it to the snapped position.
					location = new android.location.Location(location);
					location.setLatitude(snappedlocation.getPosition().getLatitude());
					location.setLongitude(snappedlocation.getPosition().getLongitude());
					location.setBearing(snappedlocation.getHeading());
				}

				mSynchronizedState.setManualLocation(
					new StaticLocationSource(location),
					locationProvider,
					snappedlocation);
			}
			finally {
				// Released in finally so the snapped location is freed even if installing the
				// manual source throws. The provider has already received it by then.
				if (snappedlocation != null) {
					snappedlocation.release();
				}
			}
		}

		@Override
		public void cancelManualLocation() throws RemoteException {
			Engine engine = EngineManager.getEngineManager().getEngine();
			LocationProvider locationProvider =
				engine == null ? null : engine.getLocationProvider();

			if (!mSynchronizedState.clearManualLocation(locationProvider)) {
				Logger.e(LOG_TAG, "No manual location set - ignoring cancel request");
			}
		}

		@Override
		public void useGPSLocation(boolean useCarLocation) throws RemoteException {
			LocationManager locationManager = null;
			// When the car location is requested, GPSLocationSourceCreator receives a null
			// manager.
			if(!useCarLocation)
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mSynchronizedState.setCurrentLocationCreator(
				new GPSLocationSourceCreator(locationManager));
		}

		@Override
		public void pause() throws RemoteException {
			mSynchronizedState.pause(
				(PowerManager) getSystemService(Context.POWER_SERVICE));
		}
	
		@Override
		public void resume() throws RemoteException {
			mSynchronizedState.resume();
		}

		@Override
		public boolean addNmeaListener(INMEAListener listener)
				throws RemoteException {

			mNMEAListenerTracker.addListener(listener);
			return true;
		}
	
		@Override
		public void removeNmeaListener(INMEAListener listener) throws RemoteException {
			mNMEAListenerTracker.removeListener(listener);
		}

		@Override
		public boolean requestLocationUpdates(
				long minTime, float minDistance, ILocationListener listener) throws RemoteException {

			mLocationListenerTracker.addListener(listener, minTime, minDistance, false);
			return true;
		}

		@Override
		public boolean monitorLocationUpdates(ILocationListener listener) throws RemoteException {
			mLocationListenerTracker.addListener(listener, 0, 0.0f, true);
			return true;
		}

		@Override
		public void removeUpdates(ILocationListener listener) throws RemoteException {
			mLocationListenerTracker.removeListener(listener);
		}

		@Override
		public void requestLastKnownLocation(ILocationListener listener) throws RemoteException {
			mLocationListenerTracker.requestLastKnownLocation(listener);
		}

		@Override
		public boolean isManualLocationActive() throws RemoteException {
			// Reports MANUAL whenever a manual location is active, whatever creator is recorded.
			return mSynchronizedState.getSourceType() == LocationSourceType.MANUAL;
		}

	}

	/**
	 * Object wrapping data that is used or read in the worker thread(s).
	 */
	private static class SynchronizedState {

		private final LocationSource.Listener mListener;

		/** The location source itself.  Owned by SynchronizedState. */
		private LocationSource mLocationSource;

		/** Flag to indicate whether the active location source is being used to supply a manual location. */
		private boolean mLocationSourceIsManualLocation;

		/** The creator of the current location source.  Owned by SynchronizedState. */
		private ILocationSourceCreator mCurrentlLocationSourceCreator;

		private int mPauseCount;

		SynchronizedState(LocationSource.Listener listener) {
			mListener = listener;
			// Starts with a null creator so there is always a non-null source to stop or pause.
			mCurrentlLocationSourceCreator = new NullLocationSourceCreator();
			mLocationSource = mCurrentlLocationSourceCreator.create();
			mLocationSource.start(mListener, false);

		}

		/**
		 * Pauses nest. Only the first pause stops the source and only the matching last resume
		 * restarts it. The wake lock is released on its own after 10000 ms.
		 */
		void pause(PowerManager powerManager) {
			synchronized (this) {
				mPauseCount++;
				if (mPauseCount == 1) {
					PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK,
							"LocationProviderService");
					// Keep the CPU awake for 10 seconds while pausing
					wakeLock.acquire(10000);
					mLocationSource.pause();
				}
			}
		}

		synchronized void resume() {
			// An unmatched resume is logged and ignored, so the count never goes negative.
			if (mPauseCount == 0) {
				Logger.e(LOG_TAG,
					"Cannot resume a location source that is not paused.");
			}
			else {
				mPauseCount--;
				if (mPauseCount == 0) {
					mLocationSource.resume();
				}
			}
		}

		synchronized void  setManualLocation(
			LocationSource locationSource,
			LocationProvider locationProvider,
			GPSLocation snappedLocation) {
			
			mLocationSource.stop();
			mLocationSourceIsManualLocation = true;

			mLocationSource = locationSource;
			// A source installed while paused starts in the paused state, so the pause count stays
			// consistent with it.
			mLocationSource.start(mListener, mPauseCount != 0);

			if (locationProvider != null && snappedLocation != null) {
				locationProvider.setManualLocation(snappedLocation);
			}
		}

		/**
		 * Creates the replacement source outside the lock and then checks again under it. If
		 * another thread changed the creator meanwhile, the new source is dropped and the loop
		 * builds one from the newer creator. If the manual location was cleared meanwhile, the
		 * next pass returns false.
		 */
		boolean clearManualLocation(LocationProvider locationProvider) {
			do {
				ILocationSourceCreator locationSourceCreator;
				synchronized (this) {
					if (!mLocationSourceIsManualLocation) {
						return false;
					}

					locationSourceCreator = mCurrentlLocationSourceCreator;
				}

				// Outside the lock - create a new location source
				LocationSource newLocationSource = locationSourceCreator.create();
				synchronized (this) {
					if (!mLocationSourceIsManualLocation) {
						// Already cleared - going around again returns false
					}
					else if (mCurrentlLocationSourceCreator != locationSourceCreator) {
						// Current LS has been re-set since we created the new one - go around again
					}
					else {
						mLocationSource.stop();
						mLocationSourceIsManualLocation = false;

						mLocationSource = newLocationSource;
						mLocationSource.start(mListener, mPauseCount != 0);

						if (locationProvider != null) {
							locationProvider.cancelManualLocation();
						}

						return true;
					}
				}
			} while(true);

		}

		/**
		 * The creator is always recorded, but while a manual location is active the source built
		 * here is not started and the manual source keeps running. clearManualLocation later
		 * builds a fresh source from the recorded creator.
		 */
		void setCurrentLocationCreator(ILocationSourceCreator creator) {
			// A new location source has been requested - create it outside the lock
			LocationSource newLocationSource = creator.create();

			synchronized (this) {
				mCurrentlLocationSourceCreator = creator;
				if (mLocationSourceIsManualLocation) {
					return;
				}
				
				mLocationSource.stop();
				mLocationSource = newLocationSource;
				mLocationSource.start(mListener, mPauseCount != 0);
			}
		}

		synchronized LocationSourceType getSourceType() {
			// A manual location takes precedence over the recorded creator's type.
			return mLocationSourceIsManualLocation ?
				LocationSourceType.MANUAL :
				mCurrentlLocationSourceCreator.getType();
		}
	}

	/** Listener for messages from the location sources. */
	private static class LocationSourceListener implements LocationSource.Listener {

		/** A weak reference to the location provider service. */
		private final WeakReference<LocationProviderService> mWeakServiceInstance;

		LocationSourceListener(LocationProviderService serviceInstance) {
			mWeakServiceInstance = new WeakReference<LocationProviderService>(serviceInstance);
		}

		/** Breaks the reference to the service object. */
		void disconnectReference() {
			// Clearing under the same monitor as the callbacks means this waits for any callback
			// already running. Once it returns, no event reaches the service.
			synchronized (this) {
				mWeakServiceInstance.clear();
			}
		}

		@Override
		public void onNewLocation(LocationSourceType sourceType, android.location.Location newLocation) {
			// Synchronized on this to ensure the weak reference does not get cleared during execution
			synchronized (this) {
				LocationProviderService serviceInstance = mWeakServiceInstance.get();
				if (serviceInstance != null) {
					serviceInstance.onNewLocation(sourceType, newLocation);
				}
			}
		}

		@Override
		public void onNewNMEA(long timestamp, String newNMEAString) {
			// Synchronized on this to ensure the weak reference does not get cleared during execution
			synchronized (this) {
				LocationProviderService serviceInstance = mWeakServiceInstance.get();
				if (serviceInstance != null) {
					serviceInstance.onNewNMEA(timestamp, newNMEAString);
				}
			}
		}
	}
	
	private static class NMEAListenerTracker {
	
		private final HashSet<INMEAListener> mNMEAListeners = new HashSet<INMEAListener>();

		/**
		 * Flag that is set while NMEA strings are being sent to the listeners.
		 * Only manipulated while holding this tracker's monitor.
		 */
		private boolean mSendingNMEA;

		private static class QueuedNMEAData {
			final long mTimestamp;
			final String mNMEAString;

			QueuedNMEAData(long timetamp, String nmeaString) {
				mTimestamp = timetamp;
				mNMEAString = nmeaString;
			}
		}

		/** Data that is used to store NMEA strings while they're being sent to the notified listeners. */
		private final LinkedList<QueuedNMEAData> mQueuedNMEAStrings =
			new LinkedList<QueuedNMEAData>();

		void addListener(INMEAListener listener) {
			synchronized (mNMEAListeners) {
				mNMEAListeners.add(listener);
			}
		}

		void removeListener(INMEAListener listener) {
			synchronized (mNMEAListeners) {
				mNMEAListeners.remove(listener);
			}
		}

		/**
		 * Only one thread delivers NMEA at a time. Other callers append to the queue and return,
		 * and the sending thread keeps draining it, so every string is delivered once, in arrival
		 * order.
		 */
		void notifyListeners(long timestamp, String nmeaString) {

			LinkedList<QueuedNMEAData> currentlySendingList;
			synchronized (this) {
				if (mSendingNMEA) {
					// Already sending - queue up the NMEA string
					mQueuedNMEAStrings.add(new QueuedNMEAData(timestamp, nmeaString));
					return;
				}
				else {
					currentlySendingList = new LinkedList<QueuedNMEAData>(mQueuedNMEAStrings);
					mQueuedNMEAStrings.clear();
					mSendingNMEA = true;
				}
			}

			// The queue should be empty whenever no send is in progress; anything found here is
			// still sent first, before the new string.
			if (!currentlySendingList.isEmpty()) {
				Logger.w(LOG_TAG, "Unexpected data found in queued NMEA string list.");
			}
			currentlySendingList.add(new QueuedNMEAData(timestamp, nmeaString));

			do {
				HashSet<INMEAListener> listeners;
				synchronized (mNMEAListeners) {
					// Take a copy of the current list of listeners and send to all of them
					listeners = new HashSet<INMEAListener>(mNMEAListeners);
				}

				for (QueuedNMEAData nmeaValue : currentlySendingList) {
					for (INMEAListener listener : listeners) {
						try {
							listener.onNmeaReceived(nmeaValue.mTimestamp, nmeaValue.mNMEAString);
						}
						catch (RemoteException e) {
							Logger.e(LOG_TAG, "Exception when sending NMEA string.", e);
							removeListener(listener);
						}
					}
				}

				// Checks the queue and clears the flag in the same locked block, so a string
				// queued just before the flag is cleared is never stranded.
				currentlySendingList.clear();
				synchronized (this) {
					currentlySendingList.addAll(mQueuedNMEAStrings);
					mQueuedNMEAStrings.clear();
					if (currentlySendingList.isEmpty()) {
						mSendingNMEA = false;
						break;
					}
				}
			} while (true);
		}
	}

	private static class LocationListenerTracker {

		private final Map<ILocationListener, LocationListenerData> mLocationListeners =
				new HashMap<ILocationListener, LocationListenerData>();

		/**
		 * Flag that is set to indicate when the current location is being sent
		 * out to listeners. Only manipulated while holding this tracker's
		 * monitor, the same lock that is held when the queued location or
		 * source type are manipulated.
		 */
		private boolean mSendingLocation;
		private Location mQueuedLocation;
		private LocationSourceType mQueuedSourceType;

		/**
		 * The last location received from the active location source. Updated
		 * as new locations arrive, and only manipulated while holding this
		 * tracker's monitor.
		 */
		private Location mLastKnownLocation;

		/**
		 * The source type supplying the last known location. Updated as new
		 * locations arrive, and only manipulated while holding this tracker's
		 * monitor.
		 */
		private LocationSourceType mLastKnownSourceType;

		void addListener(ILocationListener listener, long minTime, float minDistance, boolean sendLastKnownLocation) {
			if (sendLastKnownLocation) {
				Location lastKnownLocation;
				LocationSourceType lastKnownSourceType;
				synchronized (this) {
					lastKnownLocation = mLastKnownLocation;
					lastKnownSourceType = mLastKnownSourceType;
				}

				// If the immediate delivery fails, the listener is not registered at all.
				if (lastKnownLocation != null) {
					try {
						// The source type travels as its ordinal, so reordering LocationSourceType
						// changes what clients receive.
						listener.onLocationChanged(lastKnownSourceType.ordinal(), lastKnownLocation);
					} catch (RemoteException e) {
						Logger.e(LOG_TAG, "Exception when sending last known location.", e);
						return;
					}
				}
			}

			// Registering again replaces the entry, which resets the rate-limit state to "never
			// sent".
			synchronized (mLocationListeners) {
				mLocationListeners.put(
					listener,
					new LocationListenerData(minTime, minDistance, false));
			}
		}

		void requestLastKnownLocation(ILocationListener listener) {
			Location lastKnownLocation;
			LocationSourceType lastKnownSourceType;

			// The listener is registered while this monitor is held, so a location that arrives
			// afterwards always sees it. Lock order is this, then mLocationListeners; taking them
			// the other way round elsewhere could deadlock.
			synchronized (this) {
				if (mLastKnownLocation == null) {
					// No last known location - add the listener to the list, but make sure it's only notified once
					synchronized (mLocationListeners) {
						// With no location yet, the listener becomes a one-shot entry with no rate
						// limits and is removed after its first delivery.
						mLocationListeners.put(listener, new LocationListenerData(0, 0.0f, true));
					}
					return;
				}

				lastKnownLocation = mLastKnownLocation;
				lastKnownSourceType = mLastKnownSourceType;
			}

			try {
				listener.onLocationChanged(lastKnownSourceType.ordinal(), lastKnownLocation);
			}
			catch (RemoteException e) {
				Logger.e(LOG_TAG, "Exception while sending last known location.", e);
			}
		}

		void removeListener(ILocationListener listener) {
			synchronized (mLocationListeners) {
				mLocationListeners.remove(listener);
			}
		}

		/**
		 * Only one thread sends at a time. Locations that arrive during a send overwrite a single
		 * queued slot, so only the newest is delivered next and earlier ones are never sent.
		 * mLastKnownLocation is still updated for every location.
		 */
		void notifyListeners(LocationSourceType sourceType, Location newLocation) {
			synchronized (this) {
				mLastKnownLocation = newLocation;
				mLastKnownSourceType = sourceType;

				if (mSendingLocation) {
					// Location is already being sent - queue up the incoming location
					mQueuedLocation = newLocation;
					mQueuedSourceType = sourceType;
					return;
				}

				// Not currently sending - set the sending flag
				mSendingLocation = true;

				// Leftover queued data is discarded, because the incoming location is newer.
				if (mQueuedLocation != null) {
					Logger.w(LOG_TAG, "Unexpected queued location found when preparing to notify listeners.");
					mQueuedLocation = null;
				}
			}

			do {
				// Track which location listeners are going to be notified of the new location.  This
				// will be the set that are currently listening and whose 'publish rate'
				// hasn't been exceeded.
				Set<ILocationListener> locationListeners = new HashSet<ILocationListener>();
	
				long currentTime = SystemClock.elapsedRealtime();
	
				synchronized (mLocationListeners) {
					
					// Loop through all registered listeners.  If they have a minimum time / distance
					// specified, check that they're exceeded.  If so update the last sent location /
					// time, and add them to the list of listeners that will be notified.
					Set<ILocationListener> toRemove = null;
					// Iterates the live map under its lock. Callbacks happen after the lock is
					// released, so a listener can register or unregister from its callback.
					for (Map.Entry<ILocationListener, LocationListenerData> currentLocationListenerEntry : mLocationListeners.entrySet()) {
	
						LocationListenerData currentLocationListenerData = currentLocationListenerEntry.getValue();
	
						// Check the time
						long timeSinceLastSend = currentTime - currentLocationListenerData.mLastSentTime;
						// mLastSentTime starts at 0 and elapsedRealtime counts from boot, so the
						// first location normally passes. With minTime 1000, a last send at 5000
						// and now 5600, the gap is 600 and the listener is skipped.
						if (timeSinceLastSend < currentLocationListenerData.mMinTime) {
							// Min time is not exceeded
							continue;
						}
	
						// Check distance from last location
						if (currentLocationListenerData.mMinDistance > 0.0f &&
							currentLocationListenerData.mLastSentLocation != null) {
	
							Location previousLocation = currentLocationListenerData.mLastSentLocation;
							float distance = previousLocation.distanceTo(newLocation);
	
							if (distance < currentLocationListenerData.mMinDistance) {
								// Haven't travelled far enough
								continue;
							}
						}
	
						// Requirements for publishing are satisfied - update our record of the last sent location and time
						currentLocationListenerData.mLastSentTime = currentTime;
						currentLocationListenerData.mLastSentLocation = newLocation;
	
						ILocationListener iLocationListener = currentLocationListenerEntry.getKey();
	
						// Add to the list of listeners that we'll publish to
						locationListeners.add(iLocationListener);
	
						if (currentLocationListenerData.mOneShot) {
							if (toRemove == null) {
								toRemove = new HashSet<ILocationListener>();
							}
							toRemove.add(iLocationListener);
						}
					}

					// Remove any 'one-shot' listeners
					if (toRemove != null) {
						// One-shot listeners are removed before the send, so a failed delivery is
						// not retried for them.
						for (ILocationListener oneShotListener : toRemove) {
							mLocationListeners.remove(oneShotListener);
						}
					}
				}
	
				for (ILocationListener listener : locationListeners) {
					try {
						listener.onLocationChanged(sourceType.ordinal(), newLocation);
					} catch (RemoteException e) {
						Logger.e(LOG_TAG, "Exception when sending updated location.", e);
						removeListener(listener);
					}
				}
	
				
				// These have been sent - check if anything has been received while we were
				// sending.  If so, go around again.  If not, finish.
				synchronized (this) {
					if (mQueuedLocation == null) {
						mSendingLocation = false;
						return;
					}

					newLocation = mQueuedLocation;
					sourceType = mQueuedSourceType;
					mQueuedLocation = null;
				}

			} while (true);
		}

		/** Stores a set of parameters associated with a given ILocationListener */
		private static class LocationListenerData {
			final long mMinTime;
			final float mMinDistance;
			long mLastSentTime;
			Location mLastSentLocation;
			final boolean mOneShot;

			LocationListenerData(long minTime, float minDistance, boolean oneShot) {
				mMinTime = minTime;
				mMinDistance = minDistance;
				mOneShot = oneShot;
			}
		}
	}
}
