/*
 * Runs as a long-lived Android service that keeps the navigation engine, route guidance, traffic
 * updates and mapsafe synchronisation alive while the app's UI comes and goes. onCreate starts a
 * background thread that takes the service lock and builds a ConcreteImplementation. That object
 * starts and binds EngineService and registers for the engine's init callback, and only when the
 * engine reports it is ready does it wire up guidance listening, traffic, network monitoring,
 * preference handling, the Bluetooth proxy and the repeating sync thread. Guidance state changes
 * then move the service between foreground (notification, wake lock, EngineService binding) and
 * background. onDestroy tears the implementation down under the same lock, and the mDestroyed flag
 * stops a late init thread from building one after teardown.
 */
package com.melvera.SmartGPS;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Settings.SafetyAlertsSetupManager;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.ActionLocationDatagram;
import com.quanotra.EML.ChimeGuidanceSound;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationSerialization;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.IPTrafficProviderFactory;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.EML.Navigation.TrafficProvider;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;
import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.CloudMadeSync.CloudMadeSyncManager;
import com.quanotra.SmartEco.CloudMadeSync.CloudMadeSynchroniser;
import com.quanotra.SmartEco.CloudMadeSync.ICloudMadeSynchroniser;
import com.quanotra.SmartEco.CloudMadeSync.TimeInterval;
import com.quanotra.SmartEco.CloudMadeSync.VariableDelayRepeatedExecutionThread;
import com.quanotra.SmartEco.DebugService;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineService;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.Location.CountryProvider;
import com.quanotra.SmartEco.Location.GPSLogRecorder;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Traffic.IPTrafficUpdater;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.CallWithLocksCallableWrapper;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;
import com.quanotra.SmartEco.Util.WakeLockLockable;
import com.quanotra.SmartEco.Util.WifiLockLockable;
import com.quanotra.btproxy.androidserver.BTProxyServiceControl;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Service that manages guidance, traffic and mapsafe synchronisation.
 * <p/>
 * The notification icon is displayed while the instance of this service exists.
 */
public class NavigatorService extends Service {
    private static final String LOG_TAG = "NavigatorService";

    /**
     * Action of the local broadcast sent after a sync pass that found an allowed network and got
     * an engine reference; it is sent whether or not maybeSyncMapsafe actually changed anything.
     */
    public static final String INTENT_MAPSAFE_SYNC_PERFORMED = "com.melvera.SmartGPS.NavigatorService.IntentMapsafeSyncPerformed";

    /**
     * Returned from onBind, so a client in the same process can call getService and reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public NavigatorService getService() {
            return NavigatorService.this;
        }
    }

    /**
     * Initialisation runs on a separate thread so onCreate returns at once; that thread may only
     * get the service lock after onDestroy, which is why ensureInitialization checks mDestroyed
     * first.
     */
    @Override
    public void onCreate() {
        Logger.v("Lifecycle", "NavigatorService onCreate");

        // Initialization can take some time, so call ensureInitialization in a new thread.
        Thread ensureInitThread = new Thread("NavigatorService-creation") {
            @Override
            public void run() {
                ensureInitialization();
            }
        };
        ensureInitThread.start();
    }

    /**
     * START_STICKY asks the system to recreate the service if its process is killed; the intent,
     * flags and start id carry nothing this service reads.
     */
    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId) {
        return START_STICKY;
    }

    /**
     * Created lazily on the init thread and cleared in onDestroy; both accesses hold the service
     * monitor, so construction and teardown never overlap.
     */
    private ConcreteImplementation mImpl = null;
    /**
     * Set once in onDestroy and never cleared, so any ensureInitialization call after that point
     * does nothing.
     */
    private boolean mDestroyed = false;

    /**
     * Synchronized on the service so it cannot interleave with onDestroy. The final
     * onActiveRouteChange call aligns foreground state, binding and wake lock with the current
     * guidance state; before engine init completes the guidance manager is still null, so that
     * call takes the background branch.
     */
    private synchronized void ensureInitialization() {
        if (mDestroyed) {
            return;
        }
        Engine.checkJNIThreadInit();  // Must be performed before any EML object is created

        // A second call reuses the existing implementation and only re-runs the route-change sync.
        if (mImpl == null) {
            mImpl = new ConcreteImplementation();
        }
        mImpl.onActiveRouteChange();
    }

    @Override
    public void onDestroy() {
        Logger.v("Lifecycle", "NavigatorService onDestroy");

        // Same monitor as ensureInitialization: if initialisation is still running, this waits for
        // it, then destroys the finished object rather than leaving it half-built.
        synchronized (this) {
            mDestroyed = true;
            if (mImpl != null) {
                mImpl.destroy();
                mImpl = null;
            }
        }
    }

    /**
     * One binder object serves every bind request for the lifetime of the service.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Listener handed to the Bluetooth proxy control in onEngineInitComplete; only datagram
     * delivery does any work, and the connection-state callbacks are deliberately empty.
     */
    private BTProxyServiceControl.BTProxyStateListener mBTProxyServiceListener = new BTProxyServiceControl.BTProxyStateListener() {
        @Override
        public void onServiceConnected() {

        }

        @Override
        public void onDeviceConnected(BluetoothDevice remoteDevice) {

        }

        // Dispatches on the datagram type string; both handled types need the engine's location
        // resolver, so a datagram that arrives before the engine exists is logged and dropped.
        @Override
        public void onDatagramReceived(String type, byte[] data) {
            if ("com.quanotra.SmartGPS.PushLocation".equals(type)) {
                Logger.d(LOG_TAG, "Received push location datagram type");

                // Deserialize the location data
                Engine engine = EngineManager.getEngineManager().getEngine();
                if (engine == null) {
                    Logger.e(LOG_TAG, "Unable to deserialise received location data because the engine is not available");
                    return;
                }
                // Decodes the whole byte array into a search result that must be released; the
                // finally below releases it even if starting the activity throws.
                ISearchResult searchResult = LocationSerialization.deserialize(data, 0, data.length, engine.getLocationResolver());

                try {
                    startPlaceInfoActivity(searchResult);
                } finally {
                    searchResult.release();
                }
            } else if ("com.quanotra.SmartGPS.ActionLocation".equals(type)) {
                Logger.d(LOG_TAG, "Received action location datagram type");

                Engine engine = EngineManager.getEngineManager().getEngine();
                if (engine == null) {
                    Logger.e(LOG_TAG, "Unable to deserialise received location data because the engine is not available");
                    return;
                }

                // The datagram object holds its own resources, so the outer finally releases it on
                // every path, including the early return when parsing fails.
                ActionLocationDatagram datagram = new ActionLocationDatagram();
                try {
                    if (!datagram.setFromBuffer(data)) {
                        Logger.e(LOG_TAG, "Unable to deserialize action location datagram");
                        return;
                    }

                    ActionLocationDatagram.Action action = datagram.getAction();
                    // The search result is released in the inner finally before the datagram
                    // itself is released in the outer one.
                    ISearchResult searchResult = datagram.getSearchResult(engine.getLocationResolver());
                    try {
                        // DEFAULT opens the place info screen, URL opens a browser view of the
                        // "url" value, and any other action is only logged.
                        switch (action) {
                            case LOCATION_ACTION_DEFAULT:
                                startPlaceInfoActivity(searchResult);
                                break;
                            case LOCATION_ACTION_URL: {
                                String url = searchResult.valueForKeyAtIndex("url", 0);
                                Logger.d(LOG_TAG, "Location action with URL: " + url);
                                // The browser is launched only when the result actually carries a
                                // "url" key; otherwise every key is logged for diagnosis.
                                if (searchResult.doesKeyExist("url")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    // NEW_TASK is required because the activity is started from a
                                    // service context, which has no task of its own.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Logger.e(LOG_TAG, "Received LOCATION_ACTION_URL without URL to start! Ignoring");
                                    printSearchResultKeyValuePairs(searchResult);
                                }
                                break;
                            }
                            default:
                                Logger.e(LOG_TAG, "Ignoring unhandled action: " + action);
                                break;
                        }

                    } finally {
                        searchResult.release();
                    }
                } finally {
                    datagram.release();
                }
            } else {
                // Unrecognised types are ignored apart from a warning, so new sender-side types
                // cannot break this handler.
                Logger.w(LOG_TAG, "Unknown datagram type: " + type);
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice remoteDevice) {

        }

        @Override
        public void onServiceDisconnected() {

        }

        @Override
        public void onBluetoothDisabled() {

        }
    };

    /**
     * Start the Place Info view based on location data contained in the search result
     */
    private void startPlaceInfoActivity(ISearchResult searchResult) {
        // A null result is silently ignored. The Location cannot travel in the intent, so it goes
        // into the application's drop store and only the returned numeric id is passed as the
        // extra.
        if (searchResult != null) {
            Location location = searchResult.getLocation();
            try {
                // Store the location in a drop holder so the activity can retrieve it by id.
                long dropId = ((MainApplication)getApplication()).getReferenceCountableDrop().store(location);

                Intent intent = new Intent (this, PlaceInfoActivity.class);
                // The extra key is the activity's class name; PlaceInfoActivity must read the id
                // back under the same key to fetch the stored location.
                intent.putExtra("com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity", dropId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } finally {
                // Releases this method's reference to the location whether or not the store or the
                // activity start throws.
                location.release();
            }
        }
    }

    /**
     * Diagnostic dump: logs each key with its first value (index 0), looping over a long count as
     * the search result API reports it.
     */
    private static void printSearchResultKeyValuePairs(ISearchResult searchResult) {
        long numKeys = searchResult.numberOfKeys();
        Logger.d(LOG_TAG, "searchresult has " + numKeys + " keys");
        for (long i = 0; i < numKeys; i++) {
            String key = searchResult.keyForIndex(i);
            String val = searchResult.valueForKeyAtIndex(key, 0);
            Logger.d(LOG_TAG, "KEY [" + key + "]=" + val);
        }
    }

    /**
     * Holds all state that needs the application context or the engine. It is built once per
     * service initialisation, completes its setup only in onEngineInitComplete, and is torn down
     * by destroy. It also serves as the guidance, engine-init, preference and shake listener, so
     * its callbacks can arrive on threads other than the one that built it.
     */
    private class ConcreteImplementation implements IActiveGuidanceListener,
            EngineManager.EngineInitListener, SharedPreferences.OnSharedPreferenceChangeListener, ShakeDetector.ShakeDetectorListener{
        /**
         * Debug property name checked in onEngineInitComplete; only when it is true is a
         * ShakeDetector created.
         */
        private static final String DEBUG_XML_CHANGE_LANGUAGE_ON_SHAKE = "ChangeLanguageOnShake";

        /**
         * Order in which onShakeDetected cycles the UI language; the index wraps from the last
         * entry back to the first.
         */
        private final String[] mSupportedLanguages = new String[]{"en", "fr", "es"};

        /**
         * True only while bound to EngineService through mConnection; doBindService and
         * doUnbindService use it to avoid double bind or unbind.
         */
        boolean mIsBound;
        private StoreInstance mStoreInstance;
        private SafetyAlertsSetupManager mSafetyAlertsSetupManager;
        ActiveGuidanceManager mActiveGuidanceManager;
        private IActiveGuidanceListener.NativeAdapter mActiveRouteListenerAdapter;
        /**
         * Created in setupTraffic; onSharedPreferenceChanged relies on it existing, which holds
         * because the preference listener is registered after setupTraffic runs.
         */
        IPTrafficUpdater mTrafficUpdater;

        final Context mContext;
        final NotificationManager mNotificationManager;
        private BTProxyServiceControl mBTProxyServiceControl;

        private BroadcastReceiver mNetworkConnectivityReceiver;
        /**
         * Screen on/off receiver; stays null when external storage is missing, which destroy
         * checks before unregistering.
         */
        BroadcastReceiver mEngineSuspendReceiver;
        private ShakeDetector mShakeDetector;


        /**
         * Thread which repeatedly performs mapsafe synchronisation when the allowed networks
         * are available.  We create CloudMadeSynchroniser objects in this class, so we have to
         * manage lifecycle of CloudMadeSynchroniser objects here as well.
         */
        private VariableDelayRepeatedExecutionThread mMapsafeSyncThread;

        /**
         * Does the setup that needs no engine: registers engine parameters once per process,
         * starts EngineService and registers for its init callback. If the external files
         * directory is unavailable it stops the service instead, and the engine-dependent setup
         * never happens.
         */
        ConcreteImplementation() {
            final MainApplication world = (MainApplication)getApplication();
            mForeground = false;
            mContext = getApplicationContext();

            mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // The parameters object is process-wide, so it and the server list from servers.xml in
            // the external files directory are set up only on the first service creation; later
            // creations reuse them.
            if (EngineServiceParameters.getInstance() == null) {
                if (false == ServerURLProvider.init(getExternalFilesDir(null) + "/servers.xml"))
                    Logger.e(LOG_TAG, "Failed to load servers.xml file");
                EngineServiceParameters.registerInstance(new MainEngineServiceParams(world));
            }

            // Debug properties are re-read on every construction, so property changes take effect
            // when the service is recreated, even though the parameters object is reused.
            MainEngineServiceParams.getInstance().refreshDebugProperties();

            mStoreInstance = world.getStoreInstance();

            // cancel an notification left over from a forced kill (e.g. in crashed state)
            mNotificationManager.cancel(NotificationBarIds.GUIDANCE_RUNNING.ordinal());

            // getExternalFilesDir returns null when shared storage is not mounted, and the engine
            // cannot run without it.
            if (null != (mContext.getExternalFilesDir(null))) {
                startService(new Intent(mContext, EngineService.class));

                final EngineManager engineManager = EngineManager.getEngineManager();
                // Weak reference so that destroy can remove the init listener without this object
                // keeping the manager reachable.
                mEngineManagerRef = new WeakReference<>(engineManager);
                // Completion or failure of engine start-up arrives later through
                // onEngineInitComplete or onEngineInitFailed.
                engineManager.registerInitListener(this);

                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);

                // While no route is being guided, the engine is paused on screen-off and resumed
                // on screen-on to save work. During active guidance it keeps running. Nothing is
                // done before the engine is ready, since mEngine is still null. A traffic refresh
                // is forced on every screen-on regardless of guidance state.
                mEngineSuspendReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (mEngine != null) {
                            if (mActiveGuidanceManager == null || mActiveGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_INACTIVE) {
                                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                                    engineManager.resumeEngine(mContext);
                                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                                    engineManager.pauseEngine(mContext);
                                }
                            }
                        }
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                            ((MainApplication) getApplication()).getLocalDataPointManager().forceUpdateTraffic();
                        }
                    }
                };

                // Registered here and unregistered in destroy; it is the only receiver set up
                // before the engine is ready.
                registerReceiver(mEngineSuspendReceiver, filter);
            } else {
                // external storage not ready, so the EngineService cannot be started.
                Logger.w(LOG_TAG, "external storage unavailable, not starting EngineService");
                // Asks the system to stop the service; on this path no receiver or engine listener
                // was registered, so destroy skips those steps.
                NavigatorService.this.stopSelf();
            }
        }

        /**
         * Called on every makeForeground; the mIsBound check makes repeated calls harmless.
         * BIND_AUTO_CREATE keeps EngineService alive for as long as the binding lasts.
         */
        private void doBindService() {
            if (!mIsBound) {
                // Establish a connection with the service.  We use an explicit
                // class name because we want a specific service implementation that
                // we know will be running in our own process (and thus won't be
                // supporting component replacement by other applications).
                mIsBound = bindService(new Intent(mContext, EngineService.class),
                        mConnection, Context.BIND_AUTO_CREATE);
                if (!mIsBound) {
                    Logger.e(LOG_TAG, "Unable to bind the service.");
                }
            }
        }

        /**
         * The binding exists only to hold EngineService alive, so a successful connection needs no
         * action.
         */
        private ServiceConnection mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // we only need this component binding to start/keep the service
            }

            public void onServiceDisconnected(ComponentName className) {
                Logger.e(LOG_TAG, "service is disconnected - that shouldn't happen");
                // Clearing the flag lets the next makeForeground bind again.
                mIsBound = false;
            }
        };

        /**
         * Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
         * guards the call.
         */
        private void doUnbindService() {
            if (mIsBound) {
                unbindService(mConnection);
                mIsBound = false;
            }
        }

        /**
         * Runs when licences change and uses a backup preference to turn traffic updates off or
         * restore them. Without the navigation licence or the in-car feature, and with no backup
         * yet, the current traffic choice is saved and traffic is set to none. With a licence and
         * a backup present, the saved choice is written back and the backup is reset to undefined.
         */
        private BaseStoreInstance.LicenceUpdateListener mLicenceUpdateListener    = new BaseStoreInstance.LicenceUpdateListener() {

            @Override
            public void onLicenceUpdate() {



                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NavigatorService.this);
                // If the backup key has never been written, this falls back to the all-networks
                // entry rather than undefined, so the licensed branch then writes all-networks
                // into the traffic key and marks the backup undefined.
                String currentTrafficValue = settings.getString (
                        getString(R.string.PREF_KEY_TRAFFICUPDATES_BACKUP),
                        getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL));


                // If neither the Navigation feature nor the JLR InControl feature is licensed,
                // back up the traffic setting and disable traffic updates.
                if (    !mStoreInstance.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST) &&
                        ! SkuSpecific.isJLRInControlFeatureAvailable(mStoreInstance))
                {
                    // Only back up when no backup exists yet
                    if (getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_UNDEFINED).equals(currentTrafficValue))
                    {
                        // Make a back up of the traffic update results mechanism.
                        settings.edit().putString (
                                getString(R.string.PREF_KEY_TRAFFICUPDATES_BACKUP),
                                settings.getString (
                                        getString(R.string.PREF_KEY_TRAFFICUPDATES),
                                        getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))).commit();

                        // Disable Intelligent traffic updates when the current
                        // licence does not provide access to this feature.
                        settings.edit().putString (
                                getString(R.string.PREF_KEY_TRAFFICUPDATES),
                                getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE)).commit();
                    }
                }
                else
                {

                    // If backup setting is undefined nothing has to be restored
                    if (! getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_UNDEFINED).equals(currentTrafficValue)) {

                        // re apply the backup settings and mark the backup as undefined
                        settings.edit().putString ( getString(R.string.PREF_KEY_TRAFFICUPDATES), currentTrafficValue).commit();
                        // Example: unlicensed with traffic at all-networks gives backup =
                        // all-networks, traffic = none; a later licence grant restores traffic =
                        // all-networks and resets backup = undefined. Each write of the traffic
                        // key also triggers onSharedPreferenceChanged, which reapplies the allowed
                        // network types.
                        settings.edit().putString ( getString(R.string.PREF_KEY_TRAFFICUPDATES_BACKUP), getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_UNDEFINED)).commit();
                    }
                }

            }
        };

        /**
         * Tracks whether startForeground was requested; read and written only inside the
         * synchronized makeForeground and makeBackground.
         */
        boolean mForeground;

        /**
         * Teardown roughly mirrors setup, and each engine-dependent step is null-checked because
         * the engine may never have finished starting. The post-shutdown listener is registered
         * before EngineService is stopped so it is in place when the engine shutdown completes.
         */
        void destroy() {
            mStoreInstance.unregisterLicenceUpdateListener(mLicenceUpdateListener);
            if (mBTProxyServiceControl != null) {
                mBTProxyServiceControl.unbindService();
                mBTProxyServiceControl = null;
            }

            if (mEngineSuspendReceiver != null) {
                unregisterReceiver(mEngineSuspendReceiver);
            }
            // Removes the main, failure and warning notifications together, since the service no
            // longer backs them.
            mNotificationManager.cancelAll();
            if (mEngineManagerRef != null) {
                final EngineManager engineManager = mEngineManagerRef.get();
                if (engineManager != null) {
                	engineManager.removeInitListener(this);
                }
            }
            doUnbindService();
            // The listener is removed before its native adapter is destroyed, so the guidance
            // manager never calls back through a destroyed adapter.
            if (mActiveGuidanceManager != null) {
                mActiveGuidanceManager.removeListener(this);
                mActiveRouteListenerAdapter.destroy();
                mActiveRouteListenerAdapter = null;
            }

            // unregister this as an settings change listener
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Safe even if onEngineInitComplete never registered this listener; unregistering an
            // absent listener does nothing.
            settings.unregisterOnSharedPreferenceChangeListener(this);

            if (mTrafficUpdater != null) {
                mTrafficUpdater.destroy();
            }

            if (mNetworkConnectivityReceiver != null) {
                unregisterReceiver(mNetworkConnectivityReceiver);
            }

            if (mSafetyAlertsSetupManager != null) {
                mSafetyAlertsSetupManager.destroy();
            }

            if (mMapsafeSyncThread != null) {
                // Interrupting ends the repeating mapsafe sync thread; a sync already in progress
                // holds its own wake and Wi-Fi locks through the lock wrapper.
                mMapsafeSyncThread.interrupt();
            }

            if (mShakeDetector != null) {
                mShakeDetector.destroy();
            }

            InteractivityMediator.getInstance().stop();

            // make sure the wake lock is not left held
            releaseWakeLock();

            // The shutdown callback may come from a non-main thread, so it posts the DebugService
            // stop and the background-process kill to the main looper.
            EngineManager.getEngineManager().registerOnPostShutdownListener(new EngineManager.OnPostShutdownListener() {
                @Override
                public void onPostShutdown() {
                    // This code may happen on another thread, ensure it happens on the main thread.
                    final Handler mHandler = new Handler(mContext.getMainLooper());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mContext.stopService(new Intent(mContext, DebugService.class));
                            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            activityManager.killBackgroundProcesses(getPackageName());
                        }
                    });
                }
            });

            // Stopping EngineService starts the engine shutdown that eventually triggers the
            // listener registered above.
            stopService(new Intent(mContext, EngineService.class));
        }

        /**
         * Partial wake lock that keeps the CPU running while the screen is off during guidance; it
         * is created in the instance initializer below, which runs before the constructor body.
         */
        final PowerManager.WakeLock mWakeLock;
        WeakReference<EngineManager> mEngineManagerRef;

        {
            final PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NavigatorService");
        }

        void acquireWakeLock() {
            // Android wake locks are reference counted by default, so the isHeld check keeps
            // acquire and release balanced across repeated route-change callbacks.
            if (! mWakeLock.isHeld()) {
                Logger.d(LOG_TAG, "Aquire wake lock");
                mWakeLock.acquire();
            }
        }

        void releaseWakeLock() {
            if (mWakeLock.isHeld()) {
                Logger.d(LOG_TAG, "Release wake lock");
                mWakeLock.release();
            }
        }

        /**
         * Null until onEngineInitComplete; the screen receiver checks it, and the setup helpers
         * assume it is already set.
         */
        Engine mEngine;

        @SuppressLint("InlinedApi")
        private Notification buildMainNotification() {
            Intent notificationIntent = new Intent(NavigatorService.this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                    NavigatorService.this, 0, notificationIntent, 0);

            Intent exitIntent = new Intent(NavigatorService.this, MainActivity.class);
            exitIntent.setAction("com.melvera.SmartGPS.MainActivity.Finish");
            exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingExitIntent = PendingIntent.getActivity(NavigatorService.this, 0, exitIntent, 0);

            Notification notification = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                    .setContentTitle(mContext.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_TITLE))
                    .setContentText(mContext.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_ACTIVE_TEXT))
                    .setContentIntent(pendingNotificationIntent)
                    .setStyle(new NotificationCompat.InboxStyle())
                    .setOngoing(true)
                    .addAction(R.drawable.adp_global_cancel_bton,mContext.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_EXIT_TEXT), pendingExitIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();

            return notification;
        }

        /**
         * Synchronized on this object rather than the service. The EngineService binding is
         * attempted on every call, but the foreground switch happens only once. When the
         * MySpinServerSDK reports a connection, no foreground notification is shown, yet
         * mForeground is still set.
         */
        synchronized void makeForeground() {
            doBindService();
            if (!mForeground) {
                mForeground = true;
                // remove notification (if one is pending) so that we can set the one to make the
                // service foreground
                mNotificationManager.cancel(NotificationBarIds.GUIDANCE_RUNNING.ordinal());

                if (!MySpinServerSDK.sharedInstance().isConnected()) {
                    startForeground(NotificationBarIds.GUIDANCE_RUNNING.ordinal(), buildMainNotification());
                }
            }
        }

        /**
         * Releases the EngineService binding before dropping foreground state.
         */
        private synchronized void makeBackground() {
            doUnbindService();
            if (mForeground) {
                mForeground = false;
                // false keeps the current notification on screen while the service leaves the
                // foreground.
                stopForeground(false);
            }
        }

        @Override
        public void onActiveRouteChange() {
            if (mActiveGuidanceManager != null) {
                storeActiveRoute();
            }
            if (mActiveGuidanceManager != null && mActiveGuidanceManager.getState() != ActiveGuidanceManager.State.STATE_INACTIVE) {

                acquireWakeLock(); // ensure the service doesn't sleep if screen goes off
                // keep the service in the foreground while guidance is active
                makeForeground();
                processCalculationWarnings();

            } else {
                makeBackground();
                releaseWakeLock();
            }
        }

        /**
         * Stores the active route for RestorePersistedRouteRunner at the next start: its destinations,
         * how many of them are reached and its route option. A route cancelled is stored without
         * destinations, one whose destination is reached with all of them reached.
         */
        private void storeActiveRoute() {
            final DataStore dataStore = EngineManager.getEngineManager().getDataStore();
            final RouteDirector rd = mActiveGuidanceManager.getActive();
            // With no active route director both lists are empty, so an inactive route is stored
            // with no destinations and 0 reached.
            final List<Location> destinations = rd == null ? new ArrayList<Location>() : rd.getDestinations(false);
            // On destination reached the remaining list is forced empty, so the reached count
            // equals the total. Example: 3 destinations with 1 remaining stores 3 - 1 = 2 reached.
            final List<Location> remaining = rd == null || mActiveGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_DESTINATION_REACHED
                    ? new ArrayList<Location>() : rd.getDestinations(true);
            final DataStore.Transaction transaction = dataStore.beginTransaction();
            try {
                // The route option comes from the first registered-calc preference of the
                // director, or car-fastest when there is none.
                dataStore.setStoredActiveRoute(transaction, destinations.toArray(new Location[destinations.size()]),
                        destinations.size() - remaining.size(), null, rd == null ? RouteUserPreferences.Preset.PRESET_CAR_FASTEST
                                : rd.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED).get(0).mPreset);
                // The transaction is accepted only if the write returns normally, and
                // endTransaction always runs. Every Location from both lists and the director are
                // released afterwards, because each was handed out as a separate reference.
                transaction.accept();
            } finally {
                transaction.endTransaction();
                for (Location destination : destinations) {
                    destination.release();
                }
                for (Location destination : remaining) {
                    destination.release();
                }
                if (rd != null) {
                    rd.release();
                }
            }
        }

        @Override
        public void notifyCalculationFailure(RouteDirector rd, Routing.CalcType type,
                                             Routing.CalcError error) {
            if (!MySpinServerSDK.sharedInstance().isConnected()) {
                Intent notificationIntent = new Intent(NavigatorService.this, NavigationActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent contentIntent = PendingIntent.getActivity(NavigatorService.this, 0, notificationIntent, 0);

                String notificationText = mContext.getString(R.string.ID_SERVICE_ACTIVE_ROUTE_CALC_ERROR_DEFAULT_TEXT);

                int notificationMessageResourceID = RouteCalcNotification.getErrorMessageStringID(error, false);
                if (0 != notificationMessageResourceID) {
                    String notificationMessageText = mContext.getString(notificationMessageResourceID);
                    if ( ! notificationMessageText.isEmpty()) {
                        notificationText = notificationMessageText;
                    }
                }

                Notification notification = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                        .setTicker(mContext.getString(R.string.ID_SERVICE_ACTIVE_ROUTE_CALC_ERROR_STARTED_TICKER))
                        .setContentTitle(mContext.getString(R.string.ID_SERVICE_ACTIVE_ROUTE_CALC_ERROR_TITLE))
                        .setContentText(notificationText)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();
                // A fixed id means a later failure replaces an earlier one instead of stacking
                // notifications.
                mNotificationManager.notify(NotificationBarIds.ACTIVE_ROUTE_CALC_FAILED.ordinal(), notification);
            }
        }

        /**
         * Joins the texts of all given warnings into one notification: the first adds no
         * separator, and each later one is preceded by the ellipsis string and a space. Example:
         * warnings A and B give "A" + ellipsis + " " + "B". A warning whose resource id is 0 adds
         * no text of its own.
         */
        private void notifyCalculationWarning(EnumSet<Routing.CalcWarning> warnings) {
            if (!MySpinServerSDK.sharedInstance().isConnected()) {
                Intent notificationIntent = new Intent(NavigatorService.this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(NavigatorService.this, 0, notificationIntent, 0);
                String notificationText = null;
                for (Routing.CalcWarning warn : warnings) {
                    if (notificationText == null) {
                        notificationText = "";
                    } else {
                        notificationText += mContext.getString(R.string.ID_COMMON_ELLIPSIS) + " ";
                    }
                    int notificationMessageResourceID = RouteCalcNotification.getWarningMessageStringID(warn);
                    if (0 != notificationMessageResourceID) {
                        notificationText += mContext.getString(notificationMessageResourceID);
                    }

                }

                Notification notification = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                        .setTicker(mContext.getString(R.string.ID_SERVICE_ACTIVE_ROUTE_CALC_WARNING_STARTED_TICKER))
                        .setContentTitle(mContext.getString(R.string.ID_SERVICE_ACTIVE_ROUTE_CALC_WARNING_TITLE))
                        .setContentText(notificationText)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();
                mNotificationManager.notify(NotificationBarIds.ACTIVE_ROUTE_WARNING_OCCURRED.ordinal(), notification);
            }
        }

        /**
         * Each warning is reported at most once per route director: dismissed warnings are
         * skipped, and collected ones are marked notified straight away, so later route-change
         * callbacks do not repeat them. Warnings are read for route index 0 and the registered
         * calculation type, and the director reference is released in finally.
         */
        private void processCalculationWarnings() {
            final Engine engine = EngineManager.getEngineManager().getEngine();
            // Takes the engine from EngineManager rather than mEngine; it is reached only while
            // guidance is active, which requires an initialised engine.
            final ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();

            RouteDirector rd = activeGuidanceManager.getActive();
            if (rd != null) {
                try {
                    final Set<Routing.CalcWarning> warnings = rd.getCalcWarnings((short)0, Routing.CalcType.CALC_TYPE_REGISTERED);
                    final EnumSet<Routing.CalcWarning> unnotifiedWarnings = EnumSet.noneOf(Routing.CalcWarning.class);
                    if (warnings != null) {
                        for (final Routing.CalcWarning warning : warnings) {
                            if (!rd.isWarningStateDismissed(warning) && !rd.isWarningStateNotified(warning)) {
                                unnotifiedWarnings.add(warning);
                                rd.setWarningStateNotified(warning, true);
                            }
                        }
                        // No notification is built when everything was already notified or
                        // dismissed, so the join in notifyCalculationWarning always gets at least
                        // one warning.
                        if (!unnotifiedWarnings.isEmpty()) {
                            notifyCalculationWarning(unnotifiedWarnings);
                        }
                    }
                } finally {
                    rd.release();
                }
            }
        }

        @Override
        public IActiveGuidanceListener.NativeAdapter getNativeAdapter() {
            return mActiveRouteListenerAdapter;
        }

        @Override
        public void onEngineInitFailed(Engine.Error error) {
            // Without an engine the service has nothing to run, so it stops itself, which in turn
            // leads to destroy.
            stopSelf();
        }

        @Override
        public void onEngineInitComplete(Engine engine) {
            mActiveGuidanceManager = engine.getActiveGuidanceManager();
            mActiveRouteListenerAdapter = new IActiveGuidanceListener.NativeAdapter(this);
            mActiveGuidanceManager.addListener(this);

            // Guards against a second init callback for the same object overwriting the engine.
            Assert.assertNull(mEngine);
            mEngine = engine;
            setupNetworkConnectivityMonitoring();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            initGuidanceLanguage();
            setupChimeGuidanceSound(prefs);
            setupSpokenGuidance(prefs);
            setupSpokenRoadName(prefs);
            setupTraffic(prefs);
            setupMapsafeSync(prefs);

            mSafetyAlertsSetupManager = new SafetyAlertsSetupManager(mContext, engine);


            // register this app as an settings change listener
            prefs.registerOnSharedPreferenceChangeListener(this);
            // make sure GPS is being recorded according to settings
            setupGPSRecording(prefs);

            // Route restoration runs on its own thread so this callback is not blocked by reading
            // stored data.
            Thread restoreThread = new Thread(
                    new RestorePersistedRouteRunner(NavigatorService.this.getApplicationContext(), prefs),
                    "NavigatorService-restoreRoute");
            restoreThread.start();

            if (!MySpinServerSDK.sharedInstance().isConnected()) {
                // Posted as an ordinary notification here; makeForeground cancels it and reposts
                // the same id through startForeground once guidance starts.
                mNotificationManager.notify(NotificationBarIds.GUIDANCE_RUNNING.ordinal(), buildMainNotification());
            }

            mBTProxyServiceControl = new BTProxyServiceControl(SilentBTProxyService.class, mContext);
            // From here on, onDatagramReceived can receive pushed locations over the Bluetooth
            // proxy.
            mBTProxyServiceControl.bindService(mBTProxyServiceListener);

            // The property defaults to false, so shake-to-change-language is active only when the
            // debug properties enable it.
            if (MainEngineServiceParams.getInstance().checkBoolDebugProperty(DEBUG_XML_CHANGE_LANGUAGE_ON_SHAKE, false)) {
                Logger.d(LOG_TAG, "Shaking detector initialized");
                mShakeDetector = new ShakeDetector(mContext, this);
            }



        }

        /**
         * The stored flag defaults to false, so a fresh install stops recording; the stop toast
         * shows only when stopLocationRecorder returns true.
         */
        private void setupGPSRecording(final SharedPreferences prefs) {
            // start or stop recording of GPS based on the stored setting
            if (prefs.getBoolean(getString(R.string.PREF_KEY_RECORD_GPS), false))
                recordGPS();
            else
                stopGPSRecording();
        }

        private void recordGPS() {
            try {
                String recordingPath = GPSLogRecorder.getGPSLogRecorder().startLocationRecorder(getApplicationContext());
                // The "%s" in the resource string is replaced literally with the recording path
                // returned by the recorder, not through String.format.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ID_DEBUG_RECORDING_GPS).replace("%s",recordingPath), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Could not record GPS log", e);
                // An IOException from starting the recorder is logged and reported with a short
                // failure toast instead of propagating.
                Toast.makeText(getApplicationContext(), R.string.ID_SETTINGS_DEBUG_RECORD_GPS_FAILED, Toast.LENGTH_SHORT).show();
            }
        }

        private void stopGPSRecording() {
            GPSLogRecorder recorder = GPSLogRecorder.getGPSLogRecorder();
            if (recorder.stopLocationRecorder(getApplicationContext()))
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ID_DEBUG_RECORDING_GPS_STOPPED), Toast.LENGTH_SHORT).show();
        }


        /**
         * Registers one IP traffic provider with the engine's traffic manager, applies the allowed
         * networks, enables the manager and creates the updater. The licence listener is
         * registered last because its writes to the traffic preference end up needing
         * mTrafficUpdater.
         */
        private void setupTraffic(SharedPreferences settings) {
            // Traffic configuration.
            final TrafficManager trafficManager = mEngine.getTrafficManager();

            IPTrafficProviderFactory trafficProviderFactory = null;
            TrafficProvider       defaultTrafficProvider   = null;

            Application app = getApplication();
            String appID = app.getString(R.string.SKU_PACKAGE_NAME);
            try {
                // If the package lookup fails, the version stays an empty string and setup
                // continues.
                String appVer = "";

                try {
                    appVer = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.w(LOG_TAG, "Failed to get application version");
                }

                trafficProviderFactory = new IPTrafficProviderFactory(
                        mEngine,
                        appID,
                        appVer);
                defaultTrafficProvider = trafficProviderFactory.getTrafficProvider();
                // The server type name comes from a string resource and is resolved with valueOf,
                // which throws IllegalArgumentException if the name matches no ServerType
                // constant.
                defaultTrafficProvider.setProperty(
                        "url",
                        ServerURLProvider.getServerURL(
                                ServerURLProvider.ServerType.valueOf(
                                        getString(R.string.TRAFFIC_SERVER_TYPE))));
                defaultTrafficProvider.setProperty(
                        "provider",
                        getString(R.string.TRAFFIC_PROVIDER_TABLE));
                trafficManager.addProvider(defaultTrafficProvider);
            } finally {
                // The local factory and provider references are released in finally whether or not
                // adding the provider succeeded.
                if (trafficProviderFactory != null)
                    trafficProviderFactory.release();
                if (defaultTrafficProvider != null)
                    defaultTrafficProvider.release();
            }

            // Network restrictions are applied before the manager is enabled, so its first run
            // already uses them.
            setTrafficAllowedConnection(settings);

            // Enable TrafficManager thread.
            trafficManager.setEnabled(true);
            mTrafficUpdater = new IPTrafficUpdater(mContext, trafficManager,
                    mEngine.getLocationProvider());

            // force a traffic update
            ((MainApplication)getApplication()).getLocalDataPointManager().forceUpdateTraffic();

            // now that we have a traffic updater, subscribe to the license update listener
            mStoreInstance.registerLicenceUpdateListener(mLicenceUpdateListener);
        }

        private void setTrafficAllowedConnection(SharedPreferences settings) {
            // Maps the preference to network types: wifi-only gives [WIFI], all gives [MOBILE,
            // WIFI], and anything else, including none, undefined or an unknown value, gives an
            // empty list. A missing key counts as none.
            List<NetworkMetric.NetworkType> types = new ArrayList<NetworkMetric.NetworkType>();

            String option = settings.getString(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES), mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE));

            if (option.equals(mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY))) {
                types.add(NetworkMetric.NetworkType.NETWORK_WIFI);
                Logger.v(LOG_TAG, "Traffic manager allowed to use WIFI");
            }
            else if (option.equals(mContext.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))) {
                types.add(NetworkMetric.NetworkType.NETWORK_MOBILE);
                types.add(NetworkMetric.NetworkType.NETWORK_WIFI);
                Logger.v(LOG_TAG, "Traffic manager allowed to use WIFI and MOBILE");
            }

            // none - an empty list is used
            mEngine.getTrafficManager().setAllowedNetworkTypes(types);
        }

        private void setupNetworkConnectivityMonitoring() {
            // On each connectivity change, one engine network type is marked active from the
            // system's active network and the others inactive. Ethernet and WiMAX count as Wi-Fi,
            // all mobile variants as mobile, and no network or an unknown type marks all three
            // inactive.
            mNetworkConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
                        final NetworkInfo ni =  cm.getActiveNetworkInfo();

                        final NetworkAdministrator networkAdmin = mEngine.getNetworkAdministrator();
                        if (ni == null) {
                            // no connectivity, clear out everything
                            networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_MOBILE, false, "", "");
                            networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_WIFI, false, "", "");
                            networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_BT, false, "", "");
                        }
                        else {

                            switch (ni.getType()) {
                                case android.net.ConnectivityManager.TYPE_BLUETOOTH:
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_MOBILE, false, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_WIFI, false, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_BT, true, "", "");
                                    break;

                                case android.net.ConnectivityManager.TYPE_ETHERNET:
                                case android.net.ConnectivityManager.TYPE_WIFI:
                                case android.net.ConnectivityManager.TYPE_WIMAX:
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_MOBILE, false, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_WIFI, true, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_BT, false, "", "");
                                    break;

                                case android.net.ConnectivityManager.TYPE_MOBILE:
                                case android.net.ConnectivityManager.TYPE_MOBILE_DUN:
                                case android.net.ConnectivityManager.TYPE_MOBILE_HIPRI:
                                case android.net.ConnectivityManager.TYPE_MOBILE_MMS:
                                case android.net.ConnectivityManager.TYPE_MOBILE_SUPL:
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_MOBILE, true, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_WIFI, false, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_BT, false, "", "");
                                    break;

                                default:
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_MOBILE, false, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_WIFI, false, "", "");
                                    networkAdmin.setActive(NetworkMetric.NetworkType.NETWORK_BT, false, "", "");
                                    break;
                            }
                        }

                        // The metric returned by the administrator must be released after it is
                        // used for logging.
                        final NetworkMetric nm = networkAdmin.getNetworkToUse();
                        try {
                            Logger.v(LOG_TAG, "Network connection changed to " + nm.getNetworkType().name());
                        } finally {
                            nm.release();
                        }
                    }
                }
            };

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered only after the engine exists, because onReceive dereferences mEngine;
            // destroy unregisters it.
            registerReceiver(mNetworkConnectivityReceiver, intentFilter);
        }

        /**
         * Installs a new synchroniser (destroying any previous one), wraps each sync in a CPU wake
         * lock plus a full Wi-Fi lock, and starts a thread that repeatedly runs the callable
         * below. Each run returns a nanoTime-based value to the thread. The callable is re-run
         * until destroy interrupts the thread.
         */
        private void setupMapsafeSync(final SharedPreferences preferences) {
            final CloudMadeSyncManager cloudMadeSyncManager = new CloudMadeSyncManager(null, null, true, true);

            final SingletonObjectRegistry singletonObjectRegistry = SingletonObjectRegistry.getInstance();
            final CloudMadeResources cmResources = singletonObjectRegistry.getObjectWait(CloudMadeResources.class);

            final ICloudMadeSynchroniser newSynchroniser = new CloudMadeSynchroniser(NavigatorService.this, cmResources);
            // The manager may already hold a synchroniser, and the replaced one must be destroyed
            // here.
            final ICloudMadeSynchroniser old = cloudMadeSyncManager.getAndSetSynchroniser(newSynchroniser);
            if (old != null) {
                old.destroy();
            }

            // Both locks are held only for the duration of each sync task passed through
            // mapsafeSyncWrapper.
            final CallWithLocksCallableWrapper<Void> mapsafeLockWrapper = new CallWithLocksCallableWrapper<>(
                    new CallWithLocksCallableWrapper.Lockable[]{
                            new WakeLockLockable(((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CloudMadeSync.Mapsafe")),
                            new WifiLockLockable(((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "CloudMadeSync.MapsafeWifi")),
                    });
            final CloudMadeSyncManager.SyncWrapper mapsafeSyncWrapper = new CloudMadeSyncManager.SyncWrapper() {
                @Override
                public void run(Callable<Void> task) throws Exception {
                    mapsafeLockWrapper.call(task);
                }
            };

            mMapsafeSyncThread = new VariableDelayRepeatedExecutionThread(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    // Starts as now plus 60 seconds on the nanoTime clock and is returned
                    // unchanged when no allowed network is connected or no engine reference can be
                    // taken.
                    long retryReason = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);

                    // Determine if network use is allowed based on the user"s settings
                    final String mapsafeNetworkSettingKey = getString(R.string.PREF_KEY_MAPSAFE_WIFIONLY);
                    final String mapsafeNetworkValue = preferences.getString(mapsafeNetworkSettingKey, getString(R.string.ID_NETWORK_MAPSAFE_DEFAULT_ENTRY));
                    // The mapsafe network preference is resolved to allowed networks, and a sync
                    // is attempted only when a connection of an allowed type is up.
                    final NetworkConnectivity.AllowedNetworks allowedNetworks = AllowedNetworksUtils.getAllowedNetworks(mContext, mapsafeNetworkValue);
                    if (NetworkConnectivity.determineConnectivity(allowedNetworks, (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                        final MainApplication mainApplication = (MainApplication)getApplication();
                        // Nothing is synced unless an engine reference can be taken; that
                        // reference must be given back exactly once.
                        if (mainApplication.incrementEngineReferenceCount()) {
                            boolean posted = false;
                            try {
                            // When a sync is attempted, the manager's return value replaces the
                            // default and becomes what the thread receives.
                            retryReason = cloudMadeSyncManager.maybeSyncMapsafe(mapsafeSyncWrapper);

                            // Notify the distributed route manager about the persisted shared route.
                            final DataStore dataStore = EngineManager.getEngineManager().getDataStore();
                            final PersistentSharedRoute sharedRoute = DistributedRouteUtils.getPersistentSharedRouteFromDataStore(dataStore);
                            // The shared-route notification must run on the main thread. Once
                            // posted, the Runnable owns the engine reference and returns it in its
                            // finally.
                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The engine reference count taken above is released once
                                    // this has run.
                                    try {
                                        MainApplication mainApplication = (MainApplication)getApplication();

                                        DistributedRouteManager distributedRouteManager = mainApplication.getDistributedRouteManager();
                                        if (distributedRouteManager != null) {
                                            distributedRouteManager.persistentSharedRouteObjectChanged(sharedRoute);
                                        }
                                    } finally {
                                        if (sharedRoute != null) {
                                            sharedRoute.release();
                                        }
                                        mainApplication.decrementEngineReferenceCount();
                                    }
                                }
                            });
                            // Set only after a successful post, so a throw from the sync, the
                            // data-store read or the post itself still returns the reference in
                            // the finally below.
                            posted = true;
                            } finally {
                                if (!posted) {
                                    mainApplication.decrementEngineReferenceCount();
                                }
                            }

                            // Sent after each attempted sync, letting listeners in the app react
                            // to possibly new data.
                            LocalBroadcastManager.getInstance(NavigatorService.this).sendBroadcast(new Intent(INTENT_MAPSAFE_SYNC_PERFORMED));
                        }
                    }

                    // The thread is also constructed with a 60-second TimeInterval.
                    return retryReason;
                }
            }, "maybeSyncMapsafe", new TimeInterval(60, TimeUnit.SECONDS));

            mMapsafeSyncThread.start();

            // The connection type is set after the thread has started, so the first run may begin
            // before this call.
            cloudMadeSyncManager.setNetworkConnectionType(NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL);
        }

        // Supply a default value for the chime play sound to avoid a crash if reading from shared preferences fails
        private void setupChimeGuidanceSound(SharedPreferences settings) {
            // The chime setting is read with an empty-string default and mapped to a sound by
            // SettingsActivity before it reaches the voice manager.
            final ChimeGuidanceSound guidanceSound = SettingsActivity.getChimeGuidanceSoundPreference(settings.getString(mContext.getString(R.string.PREF_KEY_CHIME_GUIDANCE_SOUND),""));
            mEngine.getGuidanceVoiceManager().setChimeSounds(guidanceSound);
            Logger.v(LOG_TAG, "set chime guidance sound: " + guidanceSound);
        }

        private void setupSpokenRoadName(SharedPreferences settings) {
            // Road names are spoken unless the user turned them off; the default is true.
            final boolean spokenRoadName = settings.getBoolean(mContext.getString(R.string.PREF_KEY_SPOKEN_STREET_NAMES), true);
            mEngine.getActiveGuidanceManager().setSpeakRoadName(spokenRoadName);
            Logger.v(LOG_TAG, "set speak road name: " + spokenRoadName);
        }

        /**
         * Configures spoken guidance in the guidance controller based on the provided
         * settings object.
         *
         * @param settings Shared preferences from which to get spoken guidance option.
         */
        private void setupSpokenGuidance(SharedPreferences settings) {
            // Spoken guidance is off unless the user enabled it; the default is false.
            final boolean spokenGuidance = settings.getBoolean(mContext.getString(R.string.PREF_KEY_SPOKEN_GUIDANCE), false);
            mEngine.getDynamicGuidance().setGuidanceSpeechEnabled(spokenGuidance);
            Logger.v(LOG_TAG, "set spoken guidance: " + spokenGuidance);
        }

        /**
         * Called only from the preference handler; the initial units come from the engine
         * parameters at start-up.
         */
        private void setupDistanceUnits() {
            // The guidance display units are set on the engine so the strings returned from
            // functions are tailored correctly
            mEngine.setUnits(MainEngineServiceParams.getInstance().getEngineUnits());
            Logger.v(LOG_TAG, "Distance units changed to " + mEngine.getUnits().toString());
        }

        private void initGuidanceLanguage() {
            // The guidance voice is picked from the current country, with the resource's default
            // country code used when CountryProvider needs a fallback.
            final CountryProvider countryProvider = new CountryProvider(mContext, mEngine, getString(R.string.ID_DEFAULT_COUNTRY_CODE));
            final String currentCountry = countryProvider.getCurrentCountry(false);
            final VoiceSelection voiceSelection = new VoiceSelection(mEngine, mContext);
            voiceSelection.setGuidanceCountry(currentCountry);
        }

        /**
         * Handler to react to changes in the application's shared preferences - only useful settings are
         * reacted to on the fly to avoid continuous setting transfer
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
            // The listener is registered only after mEngine is set in onEngineInitComplete and
            // unregistered in destroy, so the engine should always be present here.
            Assert.assertNotNull(mEngine);

            if (key.equals(mContext.getString(R.string.PREF_KEY_TRAFFICUPDATES))) {
                setTrafficAllowedConnection(settings);
                // A traffic network change also restarts the updater and forces a traffic refresh,
                // so the new restriction takes effect at once.
                mTrafficUpdater.startUpdateImmediately();
                ((MainApplication)getApplication()).getLocalDataPointManager().forceUpdateTraffic();

            } else if (key.equals(mContext.getText(R.string.PREF_KEY_CHIME_GUIDANCE_SOUND))) {
                setupChimeGuidanceSound(settings);
            } else if (key.equals(mContext.getText(R.string.PREF_KEY_SPOKEN_GUIDANCE))) {
                setupSpokenGuidance(settings);
            } else if (key.equals(mContext.getText(R.string.PREF_KEY_SPOKEN_STREET_NAMES))) {
                setupSpokenRoadName(settings);
            } else if (key.equals(mContext.getText(R.string.PREF_KEY_UNITS))) {
                setupDistanceUnits();
            } else if (getText(R.string.PREF_KEY_RECORD_GPS).equals(key)) {
                setupGPSRecording(settings);
            }
        }

        @Override
        public void onShakeDetected()
        {
            // Compares the full locale string, so a locale such as en_GB matches no entry and the
            // index stays 0, which yields "fr".
            Configuration config = mContext.getResources().getConfiguration();
            String currLanguage = config.locale.toString();

            // get next language index in circle manner
            int currLanguageIdx = 0;
            for(int i=0; i < mSupportedLanguages.length; i++)
            {
                if (mSupportedLanguages[i].equalsIgnoreCase(currLanguage))
                {
                    currLanguageIdx = i;
                    break;
                }
            }

            // Example: "es" is at index 2, so (2 + 1) % 3 = 0 gives "en"; "fr" at index 1 gives
            // "es".
            currLanguageIdx = (currLanguageIdx + 1) % mSupportedLanguages.length;
            currLanguage = mSupportedLanguages[currLanguageIdx];

            final String message = "Changing locale to:" + currLanguage;
            Logger.d(LOG_TAG, message);

            // this can be called from non UI thread
            final Handler h = new Handler(mContext.getMainLooper());

            // The shake callback may arrive off the UI thread, and a Toast must be shown from a
            // looper thread, so it is posted to the main looper.
            h.post(new Runnable() {
                public void run()
                {
                    Toast.makeText(mContext, message,
                            Toast.LENGTH_LONG).show();
                }

            });

            // set the locale for future screen and components updates
            Locale locale = new Locale(currLanguage);
            Locale.setDefault(locale);
            Configuration newConfig = new Configuration();
            newConfig.locale = locale;
            // Changes the process default locale and the resources configuration, so resources
            // loaded afterwards use the new language while screens already shown keep their text.
            mContext.getResources().updateConfiguration(newConfig, null);
        }
    }
}
