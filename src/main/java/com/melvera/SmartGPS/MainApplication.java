package com.melvera.SmartGPS;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.crashlytics.android.Crashlytics;
import com.melvera.SmartGPS.DistributedRoute.DistributedRouteListener;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Util.CrashlyticsLogger;
import com.melvera.SmartGPS.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.Common.DebugLogging;
import com.quanotra.Common.LogConsole;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateResolver;
import com.quanotra.SmartEco.DebugService;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteManagerDelegate;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesModelContainer;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.UI.ObjectDrop;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.AudioManagerFocusHelper;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * For top-level application initialization.
 */
public final class MainApplication extends Application {

    private static final String LOG_TAG = "SmartPhone";
    /** Current instance of the Routing Engine and its reference counter. */
    private int mEngineReferenceCount = 0;
    private Engine mEngine;
    private boolean mExitingFlag = false;
    private LogConsole mDefaultLogConsole = null;
    private String mDeviceID;
    private String mSoftwareVersion;
    private ResourceProvider mResourceProvider;
    private POITypeManager mPOITypeManager;
    private Handler mHandler;
    // Reference countable objects drop
    private ObjectDrop<ReferenceCountable> mReferenceCountableDrop;
    // Instance of StoreInstance class — container for in-app store actions
    // and data.
    private StoreInstance mStoreInstance;

    private PersistenceSearchRunner mSearchRunner;

    private SafetyAlertTypeFilter mSafetyAlertFilter;
    // Manager for all data points, including safety alerts, which are Points of Interests
    private LocalDataPointManager mLocalDataPointManager;

    // Distributed Route
    private LocaleManager mLocaleManager;
    private DistributedRouteManager mDistributedRouteManager;
    private DistributedRouteManagerDelegate mDistributedRouteManagerDelegate;
    private DistributedRouteListener mDistributedRouteListener;
	private Activity mCurrentActivity;
	public static enum EngineLoadState { NONE, FAILURE, SUCCESS };
    /** The container for displaying auto-saved and MyPlaces objects to the user. */
    private MyPlacesModelContainer mMyPlacesModelContainer;

    // This listener can be used to get notified when the MyPlacesModelContainer is cleared.
    public interface MyPlacesModelContainerStatusListener {
        void onContainerCleared();
    }

    private MyPlacesModelContainerStatusListener mMyPlacesModelContainerStatusListener;

    /**
     * This listener provides the user with audible safety alerts.
     */
    private DataPointAlertNotificationListener mDataPointSafetyAlertNotificationListener;
    public interface ApplicationBackgroundStatusListener {
        void onApplicationResumed(boolean comesFromPausingState);

        void onApplicationPausing();

        void onApplicationPaused();
    }
    public static class ActivityRegistry {
        public enum AppStatus {
            RESUMED,
            PAUSING,
            PAUSED
        };
        private AppStatus mStatus = AppStatus.RESUMED;
        /**
         * Milliseconds an activity switch may take before the app counts as backgrounded.
         */
        private final long MAX_ACTIVITY_TRANSITION_TIME = 1000;
        private List<ApplicationBackgroundStatusListener> mListeners = new ArrayList<ApplicationBackgroundStatusListener>();
        private TimerTask mActivityTransitionTimerTask;
        private Timer mActivityTransitionTimer;
        private boolean mApplicationInBackground = false;
        /**
         * Notice that an activity is now running in the foreground. Cancels a pending
         * transition to the paused state and notifies the listeners.
         */
        public void appActivityResumed() {
            // Called for every activity resume. The argument is true when the app was only
            // PAUSING, because the 1000 ms timer had not fired yet, and false when it had reached
            // PAUSED. Cancelling a timer whose task has already run does nothing.
            synchronized (this) {
                if (mActivityTransitionTimer != null) {
                    mActivityTransitionTimer.cancel();
                }
                for (ApplicationBackgroundStatusListener listener : mListeners) {
                    listener.onApplicationResumed(!mApplicationInBackground);
                }
                mApplicationInBackground = false;
                mStatus = AppStatus.RESUMED;
            }
        }
        /**
         * Notice that an activity is now paused. Note that this goes through a timer
         * transition to account for flipping among several activities in a row.
         */
        public void appActivityPaused(){
            // start the timer
            mActivityTransitionTimer = new Timer();
            mActivityTransitionTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the main thread, so onApplicationPaused
                    // listeners must not touch UI directly. Listeners are called while the
                    // registry lock is held, so they must not block or call back into code that
                    // waits on another thread holding it.
                    synchronized(ActivityRegistry.this) {
                        mApplicationInBackground = true;
                        mStatus =  AppStatus.PAUSED;
                        for (ApplicationBackgroundStatusListener listener : mListeners) {
                            listener.onApplicationPaused();
                        }
                    }
                }
            };
            synchronized(this) {
                mStatus = AppStatus.PAUSING;
                for (ApplicationBackgroundStatusListener listener : mListeners) {
                    listener.onApplicationPausing();
                }
            }
            // Each pause notifies PAUSING at once but only reports PAUSED after
            // MAX_ACTIVITY_TRANSITION_TIME. If another activity resumes within that window,
            // appActivityResumed cancels the timer, so moving between activities never looks like
            // going to the background.
            mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
              MAX_ACTIVITY_TRANSITION_TIME);
        }
        public void register(ApplicationBackgroundStatusListener newListener) {
            synchronized (this) {
                mListeners.add(newListener);
            }
        }
        public boolean unregister(ApplicationBackgroundStatusListener oldListener) {
            boolean success = false;
            synchronized (this) {
                success = mListeners.remove(oldListener);
            }
            return success;
        }
        public synchronized AppStatus getStatus() {
            return mStatus;
        }
    }
    private ApplicationBackgroundStatusListener mApplicationBackgroundStatusListener = new ApplicationBackgroundStatusListener() {
        public void onApplicationResumed(boolean comesFromPausingState) {
            Logger.d(LOG_TAG, "Application resumed");
            // getDistributedRouteManager returns null until initDistributedRouteManager has run,
            // so these callbacks must check for it.
            DistributedRouteManager mgr = getDistributedRouteManager();
            if (mgr != null) {
                mgr.setIsApplicationOnForeground(true);
            }
        }
        // The distributed route manager is told it is in the background as soon as pausing starts,
        // not when the timer reaches PAUSED. A quick activity switch therefore flips the flag
        // false and then true again.
        public void onApplicationPausing() {
            Logger.d(LOG_TAG, "Application pausing");
            DistributedRouteManager mgr = getDistributedRouteManager();
            if (mgr != null) {
                mgr.setIsApplicationOnForeground(false);
            }
        }
        public void onApplicationPaused() {
            Logger.d(LOG_TAG, "Application paused");
        }
    };
    private ActivityRegistry mActivityRegistry;
	private boolean mIsPhoneCalled = false;
    public synchronized ActivityRegistry getActivityRegistry() {
        if (mActivityRegistry == null) {
            mActivityRegistry = new ActivityRegistry();
        }
        return mActivityRegistry;
    }
	/**
	 * Keeps the last non-null activity as the one recreated on call-state changes; null is ignored
	 * so the previous one stays.
	 */
	public void listenPhoneCall(Activity activity) {
		if(activity!=null){
			Log.i("PhoneCallState","====listen activity: "+activity.getClass().getSimpleName());
			mCurrentActivity = activity;
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // mLocaleManager only exists in the main process, so other processes skip the locale
        // update.
        if (isMainProcess()) {
            Logger.d(LOG_TAG, "onConfigurationChanged: " + newConfig);
            if (mLocaleManager != null) {
                // calling override so that configuration can change in case
                // there been changes but this does not calls
                // attachBaseContext
                mLocaleManager.updateLocale(newConfig);
            }
        }
    }

	private void logMemoryInfo() {
		long maxMem = Runtime.getRuntime().maxMemory();
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();;
		String msg_text = "Maxmem = "+maxMem+". freeMem = "+freeMem+". totalMem = "+totalMem;
		Logger.v("HeapInfo", msg_text);

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		String msgInfo;
		int memoryClass = am.getMemoryClass();
		msgInfo = "memoryClass:" + Integer.toString(memoryClass);
		Log.v("HeapInfo", msgInfo);

		int largeMemoryClass = am.getLargeMemoryClass();
		msgInfo = "largeMemoryClass:" + Integer.toString(largeMemoryClass);
		Log.v("HeapInfo", msgInfo);

	}
    @Override
    public void onCreate() {
        super.onCreate();

		// Runs in every process, unlike the rest of onCreate.
		logMemoryInfo();
        // ensure this code only runs in the top-level application process
        if (isMainProcess()) {
			Logger.v("Lifecycle", "MainApplication onCreate");
            // Native libraries are loaded before any engine, myspin or mapsafe code runs.
            // Secondary processes never load them.
            System.loadLibrary("myspinnative"); // TODO: move to activity code
            System.loadLibrary("CMTSmartData");
            System.loadLibrary("mapsafe");
            System.loadLibrary("EML");
            mHandler = new Handler();

            File myfile;
            // getExternalFilesDir returns null when external storage is unavailable; the debug
            // check is then skipped silently. A debug.xml file in that directory is the only thing
            // that starts DebugService.
            File extDir = getExternalFilesDir(null);
            if (extDir != null) {
                myfile = new File(extDir, "debug.xml");
                if (myfile.exists()) {
                    Intent intent = new Intent(this, DebugService.class);
                    intent.putExtra("DebugService.directory", extDir.getAbsolutePath());

                    if (startService(intent) == null) {
                        Logger.e(LOG_TAG, "Error starting debugging service");
                    }
                }
                else {
                    Logger.i(LOG_TAG, "No debug.xml, DebugService is not started");
                }
            }

            // A failed registration is only printed, and startup continues.
            try {
                MySpinServerSDK.sharedInstance().registerApplication(this);
            } catch (MySpinException e) {
                e.printStackTrace();
            }

            //  Setup the Assert.h in case it used in Core code.
            Assert.setEnabled(false);
            // Configure Crashlytics unless this is a dev system.
            if (!new BundleVersionChecker(this).isDeveloperBuild()) {
                //  Setup the Assert.h in case it used in Core code.
                Assert.setEnabled(false);
                Crashlytics.start(this);
                DebugLogging.addLogConsole(CrashlyticsLogger.getInstance());
                //create a custom logger and install it for our app
                // in the case of production build , these log statements will  only get
                // to crashlytics and not to the LogCat and there by console

				Logger.removeDefaultHandler();

				// In non-developer builds the default handler is removed first, so all Logger
				// output goes only to Crashlytics, with any throwable's stack trace appended to
				// the message.
				Logger.addHandler(new Logger.LoggerHandler() {
					public void log(int level, String tag, String msg,
							Throwable tr) {
					// capture and manipulate the logs as desired, and record them
						String msgToLog = msg;
						if (tr != null) {
							msgToLog += "\n" + Log.getStackTraceString(tr);
						}

						Crashlytics.log(level, tag, msgToLog);
					}
				});
            } else {
                // Developer builds keep the default Logger handler and add a LogConsole instead of
                // Crashlytics.
                mDefaultLogConsole = new LogConsole();
                DebugLogging.addLogConsole(mDefaultLogConsole);
            }

            // Initialize the settings.
            SettingsActivity.setupDefaultPreferences(this);

            mLocaleManager = new LocaleManager(this.getBaseContext());
            mLocaleManager.updateLocale(getBaseContext().getResources()
                    .getConfiguration());

            try {
                // Loads AsyncTask's class on the thread running onCreate, so its static
                // initialisation happens here and not on whichever thread first uses it.
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            EngineManager.getEngineManager().registerInitListener(
              new EngineManager.EngineInitListener() {
                  @Override
                  public void onEngineInitFailed(Engine.Error error) {
                      // No setup needed (yet)
                  }

                  @Override
                  public void onEngineInitComplete(Engine engine) {
                      // The engine is handed "" in place of null for these two fields only for the
                      // duration of initEventRecorder. The original values are put back
                      // afterwards, so the shared config object is left as it was.
                      CloudMadeConfig cloudMadeConfig = MainEngineServiceParams.getInstance().getCloudMadeConfig();
                      String appVersion = getSoftwareVersion();
                      // 10485760 bytes = 10 * 1024 * 1024.
                      final long maxCacheSize = 10485760; // 10 MB (takes value in bytes)

                      // force defaults for cloudMadeConfigData string values in case the engine
                      // has determined these are null somehow, even though we ourselves are never
                      // handing the engine any nulls
                      String hybridDir = cloudMadeConfig.mHybridDir;
                      String deviceToken = cloudMadeConfig.mDeviceToken;
                      if (cloudMadeConfig.mHybridDir == null) {
                          cloudMadeConfig.mHybridDir = "";
                      }
                      if (cloudMadeConfig.mDeviceToken == null) {
                          cloudMadeConfig.mDeviceToken = "";
                      }
                      engine.initEventRecorder(maxCacheSize, appVersion, cloudMadeConfig);
                      cloudMadeConfig.mHybridDir = hybridDir;
                      cloudMadeConfig.mDeviceToken = deviceToken;
                  }
              });
            // The call-state listener is only registered in the main process; finalize unregisters
            // it.
            mPhoneCallState = new PhoneCallState();
            mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if(mTelephonyManager!=null)mTelephonyManager.listen(mPhoneCallState, PhoneStateListener.LISTEN_CALL_STATE);

		}

	}

	private PhoneCallState mPhoneCallState;
	private TelephonyManager mTelephonyManager;

	private class PhoneCallState extends PhoneStateListener{

        /**
         * Only acts while a myspin connection is up. Off-hook recreates the activity last passed
         * to listenPhoneCall and mutes music. Idle recreates it again only if off-hook did, then
         * unmutes. Ringing is only logged.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	if (state==TelephonyManager.CALL_STATE_RINGING) {
        		Log.i("PhoneCallState","====phone call state: Ringing");
        	}
            else if (state==TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.i("PhoneCallState","====phone call state: Offhook");
                if(MySpinServerSDK.sharedInstance().isConnected()){
                	if(mCurrentActivity!=null){
            			mCurrentActivity.recreate();
            			mIsPhoneCalled = true;
            		}
                	if(AudioManagerFocusHelper.am!=null){
                		AudioManagerFocusHelper.am.setStreamMute(AudioManager.STREAM_MUSIC, true);
                	}
                }
            }
            else if (state==TelephonyManager.CALL_STATE_IDLE) {
            	Log.i("PhoneCallState","====phone call state: Idle");
            	if(MySpinServerSDK.sharedInstance().isConnected()){
            		// mIsPhoneCalled pairs the idle recreate with an earlier off-hook recreate, so
            		// an idle state without a prior call does not recreate the activity.
            		if((mCurrentActivity!=null)&&mIsPhoneCalled){
            			mIsPhoneCalled = false;
            			mCurrentActivity.recreate();
            		}
                	if(AudioManagerFocusHelper.am!=null){
                		AudioManagerFocusHelper.am.setStreamMute(AudioManager.STREAM_MUSIC, false);
                	}
                }
            }
        };
	}

    @Override
    public void finalize(){
    	if(mTelephonyManager!=null&&mPhoneCallState!=null)mTelephonyManager.listen(mPhoneCallState, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * The best way to know if we are in a parallel process is to see if we are
     * the same PID (process ID) number as the main process.
     */
    private boolean isMainProcess() {
        // TODO: this behavior should also allow us to directly launch from the
        // debugger on a
        // service, without first going through a recognizable activity:
        int pid = android.os.Process.myPid();

        // first, see if we have any AppProcess info:
        ActivityManager myActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = myActivityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {

            if (processInfo.pid == pid) {

                // Secondary processes declared with android:process=":name" have a ':' in their
                // process name, and the main process does not.
                boolean mainProcess = !processInfo.processName.contains(":");
                if (mainProcess) {
                    Logger.i(LOG_TAG, "I am the main process, PID: " + pid + ", name: " + processInfo.processName);
                }
                else {
                    Logger.i(LOG_TAG, "I am a child process, PID: " + pid + ", name: " + processInfo.processName);
                }
                return mainProcess;
            }
        }
        // Can't imagine a situation when we fall out of the for-loop because
        // I'm always running, therefore it doesn't matter what I return, just
        // log it and return false to avoid accidentaly running initialization
        // code that must be only run in the main process.
        Logger.i(LOG_TAG, "Not found myself in processes, PID: " + pid + ", assuming I'm a child");
        // Returning false here means none of the main-process initialisation in onCreate runs.
        return false;
    }

    /**
     * Returns a unique identifier for the device.
     * @return unique hardware ID
     */
    public String getDeviceID() {

        if (mDeviceID == null) {
            // Cached after the first read. A null result is not cached, so the setting is read
            // again next time.
            mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return mDeviceID;
    }

    /**
     * Software version for updating resource files.
     * @return software version
     */
    public String getSoftwareVersion() {
        if(mSoftwareVersion == null) {
            try {
                mSoftwareVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.w(LOG_TAG, "Failed to get application version");
                // "" is cached on failure so the lookup is not retried.
                mSoftwareVersion = "";
            }
        }
        return mSoftwareVersion;
    }

    /**
     * The POITypeManager conveniently accesses downloaded and static resources
     * for Point of Interest icons for POIs existing in different locales
     * and/or search engines. Initialized only when needed.
     *
     * @return the application-global POI Type Manager
     */
    public POITypeManager getPoiTypeManager() {
        if (mPOITypeManager == null) {
            File extDir = getExternalFilesDir(null);
            mPOITypeManager = new POITypeManager((extDir != null ? extDir : getFilesDir()).toString());
        }
        return mPOITypeManager;
    }

    /**
     * Resource Provider is an optimized way to retrieve dynamic resources.
     * It is initialized only when needed.
     *
     * @return the application-global Resource Provider
     */
    public ResourceProvider getResourceProvider() {
        // The POI type manager is created first if needed, since the provider is built on top of
        // it.
        if (mResourceProvider == null) {
            mResourceProvider = new ResourceProvider(
                getPoiTypeManager(),
                this
            );
        }
        return mResourceProvider;
    }

    /**
     * Returns the global-level object drop, created on first use.
     *
     * @return the global object drop
     */
    public ObjectDrop<ReferenceCountable> getReferenceCountableDrop() {
        // Created on first use. The drop retains and releases its objects through their own
        // reference counting.
        if (mReferenceCountableDrop == null) {
            mReferenceCountableDrop =
                new ObjectDrop<ReferenceCountable>(new ObjectDrop.RetainerReleaser<ReferenceCountable>() {
                    @Override
                    public void retain(ReferenceCountable objectToRetain) {
                        objectToRetain.retain();
                    }

                    @Override
                    public void release(ReferenceCountable objectToRelease) {
                      objectToRelease.release();
                    }
                });
        }
        return mReferenceCountableDrop;
    }

    /**
     * @return the singleton instance of the local data point manager
     */
    public LocalDataPointManager getLocalDataPointManager() {
        // Only the first successful call builds the manager and registers the preference, alert
        // and shutdown listeners; later calls return early. The engine and localiser must already
        // exist. On engine shutdown everything is unregistered and the field is nulled, so the
        // next call builds a fresh manager.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        synchronized (LocalDataPointManagerFactory.class) {
            if(mLocalDataPointManager != null) {
                return mLocalDataPointManager;
            }
            // Kept in a field so enableSafetyAlerts can reach it. Before the first
            // getLocalDataPointManager call, enableSafetyAlerts has no effect.
            mSafetyAlertFilter = new AlertsFilter(settings, this);
            mLocalDataPointManager = LocalDataPointManagerFactory.create(EngineManager.getEngineManager()
                    .getEngine(), EngineManager.getEngineManager().getLocaliser(), settings, this,
                            mSafetyAlertFilter);
        }

        // Preference change listener, used to add and remove data points from the manager.
        final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener =
          LocalDataPointManagerFactory.createSharedPreferencesListener(mLocalDataPointManager, this);
        settings.registerOnSharedPreferenceChangeListener(preferencesListener);

        mDataPointSafetyAlertNotificationListener = new DataPointAlertNotificationListener();
        mLocalDataPointManager.addListener(mDataPointSafetyAlertNotificationListener,
          LocalDataPointManager.ListType.SAFETYALERTCLOSE);

        EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
            @Override
            public void onShutdown() {
                Logger.d(LOG_TAG, "shutting down LocalDataPointManager");
                mLocalDataPointManager.removeListener(mDataPointSafetyAlertNotificationListener,
                  LocalDataPointManager.ListType.SAFETYALERTCLOSE);
                settings.unregisterOnSharedPreferenceChangeListener(preferencesListener);
                // Same lock as creation, so a concurrent getLocalDataPointManager sees either the
                // old manager or null.
                synchronized (LocalDataPointManagerFactory.class) {
                    mLocalDataPointManager.destroy();
                    mLocalDataPointManager = null;
                }
            }
        });

        return mLocalDataPointManager;
    }

    /**
     * This provides the user with a global way to disable alerts from appearing at all.
     *
     * @param enable - passed on to the safety alert filter, if one exists.
     */
    public void enableSafetyAlerts(boolean enable) {
        if(mSafetyAlertFilter!=null) {
            mSafetyAlertFilter.setEnabled(enable);
        }
    }

    /**
     * Provides the singleton runner for a thread which is independent
     * of {@code android.os.Hander} and may be used for persistence store access
     *
     * @return the persistence store search runner
     */
    public PersistenceSearchRunner getPersistenceSearchRunner() {
        // Lazily created on first use.
        Log.i("SmartPhone", "====start getPersistenceSearchRunner");
        // Created once and started only after its shutdown listener is registered, so the thread
        // is always stopped when the engine shuts down.
        if(mSearchRunner == null) {
            Log.i("SmartPhone", "====create a new runner");
            Assert.assertNotNull(EngineManager.getEngineManager().getEngine());

            mSearchRunner = new PersistenceSearchRunner();

            //Thread will be stopped when engine shuts down
            EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
                @Override
                public void onShutdown() {
                    Logger.d(LOG_TAG, "shutting down main persistence search runner");
                    try {
                        mSearchRunner.stopThread();
                        // Left non-null if stopThread is interrupted.
                        mSearchRunner = null;
                    } catch (InterruptedException ie) {
                        // nothing to do
                    }
                }
            });
            mSearchRunner.startThread();
        }
        return mSearchRunner;
    }

    /**
     * Retrieve the global model container.
     *
     * @return connected MyPlacesModelContainer
     */
    public MyPlacesModelContainer getMyPlacesModelContainer() {
        return mMyPlacesModelContainer;
    }

    /**
     * Connect a new global model container.
     *
     * @param myPlacesModelContainer - the model container object to set
     */
    public void setMyPlacesModelContainer(MyPlacesModelContainer myPlacesModelContainer) {
        this.mMyPlacesModelContainer = myPlacesModelContainer;

        // This notifies the UI that the model container is cleared, shutdown of the engine may be in progress.
        if (myPlacesModelContainer == null && mMyPlacesModelContainerStatusListener != null) {
            mMyPlacesModelContainerStatusListener.onContainerCleared();
        }
    }

    /**
     * @param myPlacesModelContainerStatusListener the listener to call when the container
     * held by {@link MainApplication} is cleared.
     */
    public void setMyPlacesModelContainerStatusListener(MyPlacesModelContainerStatusListener myPlacesModelContainerStatusListener) {
        this.mMyPlacesModelContainerStatusListener = myPlacesModelContainerStatusListener;
    }

    /**
     * A separate lock, so the destroying flag can be read without contending with the
     * application's own monitor.
     */
    private final Object mMyPlacesModelContainerSynchronizer = new Object();
    private boolean mIsMyPlacesModelContainerDestroying = false;

    public void setMyPlacesModelContainerDestroying(boolean destroying){
        synchronized (mMyPlacesModelContainerSynchronizer) {
            mIsMyPlacesModelContainerDestroying = destroying;
        }
    }

    public boolean isMyPlacesModelContainerDestroying(){
        synchronized (mMyPlacesModelContainerSynchronizer) {
            return mIsMyPlacesModelContainerDestroying;
        }
    }

    /**
     * Add Content-Template Type location from the provided Provider information
     *
     * @param original location
     * @return location modified (caller needs to call release() for this)
     */
    public Location addContentTemplateType(Location original) {
        String Type= "Poi";
        Location ret;

        String provider = original.valueForKeyAtIndex("provider", 0L);
        // Compared case-insensitively. Any other provider gives the "Poi" template type. The
        // returned location must be released by the caller.
        if (provider.equalsIgnoreCase("Gas prices")) {
            Type ="Gas";
        }
        ret = ContentTemplateResolver.createContentTemplateLocation(original, null, Type);
        return ret;
    }

    /**
     * Save a Location in the store, and send an optional toast message when done.
     *
     * @param safeName - List the location should be set to, i.e "Temporary"
     * @param location - location object
     * @param searchResultType - the SearchResultType enum value
     * @param providerName - provider string
     * @param toastMessageOnSaved - loosely translated message, or null if the toast
     * for a successfully saved item should be hidden
     */
    public void savePlace(final String safeName, Location location, final SearchResultType searchResultType,
      final String providerName, final String toastMessageOnSaved) {
        // convert the location object with Content-Template information
        final Location contentTemplateLocation = addContentTemplateType(location);

        // enqueue a persistence item for saving
        getPersistenceSearchRunner().enqueueCacheModifier(
          new PersistenceSearchRunner.ICacheModifier() {

          // Runs on the persistence runner's thread. "Temporary" also stamps the wishlist time and
          // "RecentlySelected" the last usage time; any other list name only stores the location.
          @Override
          public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
              DataStore dataStore = EngineManager.getEngineManager().getDataStore();
              DataStore.Transaction transaction = dataStore.beginTransaction();
              try {
                  PersistedLocation persistedLocation = dataStore.storeLocation(transaction, contentTemplateLocation,
                    searchResultType, providerName, safeName, null);
                  try {
                      if (safeName.equals("Temporary")) {
                          persistedLocation.updateLastAddedToWishlist(transaction);
                      } else if (safeName.equals("RecentlySelected")) {
                          persistedLocation.updateLastUsageTime(transaction);
                      }
                      // pop the stored location off the cache
                      cacheAccessor.removeItem(persistedLocation.getLocalUUID());
                      if (toastMessageOnSaved != null) {
                          // mHandler is only created in the main process's onCreate. The toast is
                          // posted to it because this code is not on the UI thread.
                          mHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                  Toast.makeText(MainApplication.this,
                                    toastMessageOnSaved, Toast.LENGTH_SHORT)
                                    .show();
                              }
                          });
                      }
                      // Reached only if storing and the timestamp update did not throw;
                      // endTransaction runs either way.
                      transaction.accept();
                  } finally {
                      persistedLocation.release();
                  }
              } finally {
                  transaction.endTransaction();
                  // Releases the location created by addContentTemplateType, the caller's
                  // reference from that contract.
                  contentTemplateLocation.release();
              }
          }
        });
    }

    /**
     * Retrieve the singleton StoreInstance object.
     *
     * @return initialized StoreInstance object
     */
    public StoreInstance getStoreInstance() {
        // The store is closed and cleared on engine shutdown, so the next call creates a new one.
        if (mStoreInstance == null) {
            mStoreInstance = new StoreInstance(this);
            EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
                @Override
                public void onShutdown() {
                    Logger.d(LOG_TAG, "closing StoreInstance");
                    mStoreInstance.close();
                    mStoreInstance = null;
                }
            });
        }
        return mStoreInstance;
    }

    /**
     * This listener provides the user with audible safety alerts.
     */
    private final class DataPointAlertNotificationListener
      implements LocalDataPointManager.LocalDataPointListener, SharedPreferences.OnSharedPreferenceChangeListener {
        private final Set<Long> mQueuedAudioAlertIDs = new HashSet<Long>();

        private boolean mUseAudibleAlerts = true;

        public DataPointAlertNotificationListener() {
            Context context = MainApplication.this.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Defaults to false when the preference is unset, which replaces the field's initial
            // true.
            this.mUseAudibleAlerts = prefs.
              getBoolean(context.getString(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS), false);

            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onChanged(LocalDataPointManager.LocalDataPointList list) {
            // With audible alerts off, nothing is queued or cancelled, so alerts queued earlier
            // stay queued.
            if(mUseAudibleAlerts) {
                checkAndIssueAudioNotification(list);
            }
        }

        @Override
        public void onDistancesUpdated(LocalDataPointManager.LocalDataPointList list) {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals(MainApplication.this.getApplicationContext()
                    .getText(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS))) {
                mUseAudibleAlerts = sharedPreferences.getBoolean(key, false);
            }
        }

        private void checkAndIssueAudioNotification(LocalDataPointManager.LocalDataPointList list) {
            SafetyAlertsManager mgr = EngineManager.getEngineManager().getEngine()
                    .getSafetyAlertsManager();
            // Starts as every alert ID queued so far. Any ID still present in the new list with a
            // status other than NOT_REQUIRED is removed. Whatever remains is cancelled after the
            // loop. Example: queued {5, 7}, list holds 7 (NOTIFIED) and 9 (REQUIRED). Alert 9 is
            // queued, 5 is cancelled, and the queue becomes {7, 9}.
            Set<Long> staleQueuedAudioAlertIDs = new HashSet<Long>();
            staleQueuedAudioAlertIDs.addAll(mQueuedAudioAlertIDs);

            // Area alerts are announced only once per type in each update.
            EnumSet<SafetyAlert.Type> notifiedAreaAlerts = EnumSet.noneOf(SafetyAlert.Type.class);

            for (LocalDataPointManager.LocalDataPoint ldp : list) {
                // Every point in this list is cast to AlertDataPoint, so only alert data points
                // may be delivered for SAFETYALERTCLOSE.
                AlertDataPoint adp = (AlertDataPoint)ldp;
                SafetyAlert alert = adp.getSafetyAlert();
                if (alert == null) {
                    continue;
                }
                if(adp.getAudioNotificationStatus() != AlertDataPoint.NotificationType.NOT_REQUIRED) {

                    staleQueuedAudioAlertIDs.remove(adp.getEventID());

                    if(adp.getAudioNotificationStatus() == AlertDataPoint.NotificationType.REQUIRED) {

                        // A second area alert of a type already announced in this update is not
                        // queued. It is still marked NOTIFIED below, so it will not be announced
                        // on a later update either.
                        if(!notifiedAreaAlerts.contains(alert.mType)) {
                            mgr.queueAudioAlert(adp.getEventID(),
                                AlertDataPoint.isSpeedAudibleForAlertType(alert.mType),
                                getResources().getBoolean(R.bool.PLAY_GONG_BEFORE_SAFETY_ALERT));
                            mQueuedAudioAlertIDs.add(adp.getEventID());

                            if(SafetyAlertDataPointProvider.isAreaAlert(alert.mType)) {
                                notifiedAreaAlerts.add(alert.mType);
                            }
                        }
                        // Set even when the announcement was skipped above, so each REQUIRED point
                        // is handled exactly once.
                        adp.setAudioNotificationStatus(AlertDataPoint.NotificationType.NOTIFIED);
                    }
                }
            }
            // Cancel queued alerts that are no longer in the list.
            for (long ID : staleQueuedAudioAlertIDs) {
                mgr.cancelQueuedAudioAlert(ID);
                mQueuedAudioAlertIDs.remove(ID);
            }
        }
    }

    /**
     * Sets the routing engine. The routing engine instance for
     * the application retains a reference count of 1, which is to be
     * incremented or decremented by {@code incrementEngineReferenceCount()}/
     * {@code decrementEngineReferenceCount()} methods, as necessary.
     *
     * @param engine
     *            Routing engine instance to be managed.
     */
    public void setEngine(Engine engine) {
        // Verify that delete has been called to balance out the number of retains.
        if (mEngine != null) {
            // Replacing an existing engine is only allowed by clearing it first.
            Assert.assertNull(engine);
        }

        mEngine = engine;

        // The count must be zero here. A new non-null engine starts at 1, the application's own
        // reference.
        Assert.assertEquals(mEngineReferenceCount, 0L);
        if (mEngine != null) {
            mEngineReferenceCount++;
        }

        // Load state follows the argument only; FAILURE is never set here.
        mEngineLoadState = (engine == null) ? EngineLoadState.NONE : EngineLoadState.SUCCESS;
    }

    /**
     * Set the exiting flag while the application is being shut down.
     *
     * @param exitingFlag
     *            boolean indicating whether the application is in the process
     *            of shutting down
     */
    public synchronized void setExitingFlag(boolean exitingFlag) {
        // Acts only on a change, so repeated calls with the same value do not move the count
        // twice. Exiting drops the application's own reference; un-exiting adds it back only if
        // the engine still has references.
        if (exitingFlag != mExitingFlag) {
            mExitingFlag = exitingFlag;

            if (mExitingFlag) {
                decrementEngineReferenceCount();
            }
            else {
                incrementEngineReferenceCount();
            }
        }
    }

    /**
     * Increment the reference count of the engine instance.
     *
     * @return
     *          {@code false} if engine instance not allocated otherwise
     *          {@code true} after successfully incremented the reference
     *          count.
     */
    public synchronized boolean incrementEngineReferenceCount() {
        boolean ret = true;
        Logger.i(LOG_TAG, "Incrementing engine reference with count = " + mEngineReferenceCount);

        // A count of 0 means the engine is gone, so it cannot be revived by incrementing. Example:
        // 2 becomes 3, but 0 stays 0 and false is returned.
        if (mEngineReferenceCount == 0) {
            ret = false;
        }
        else {
            mEngineReferenceCount++;
        }

        return ret;
    }

    /**
     * Decrement the reference count of the Routing Engine instance. Release
     * the routing engine when the count goes to 0 and return the revised count.
     *
     * @return Count of engine instance.
     */
    public synchronized int decrementEngineReferenceCount() {
        int ret;
        Logger.i(LOG_TAG, "Decrementing engine reference with count = " + mEngineReferenceCount);

        // Decrementing at 0 is logged and leaves the count at 0.
        if (mEngineReferenceCount == 0) {
            Logger.e(LOG_TAG, "Can not shut down an engine with 0 reference count");
            ret = mEngineReferenceCount;
        }
        else {

            mEngineReferenceCount--;

            // Valid to drop engine reference count to zero after decrement:
            if (mEngineReferenceCount == 0) {
                // The count is already 0 here, so setEngine's zero-count check passes. Example: 2
                // → 1 keeps the engine; 1 → 0 clears it and stops NavigatorService.
                setEngine(null);
                stopService(new Intent(MainApplication.this, NavigatorService.class));
            }

            ret = mEngineReferenceCount;
        }

        return ret;
    }

	private EngineLoadState mEngineLoadState = EngineLoadState.NONE;

	public EngineLoadState getEngineLoadState() {

		return mEngineLoadState;
	}

    /**
     * Get the current Routing Engine instance.
     *
     * @return routing engine instance, or null if there is none.
     */
    public Engine getEngine() {
        return mEngine;
    }

    /** Initializes the distributed route manager class. */
    public void initDistributedRouteManager() {
        // Requires an engine. The manager, delegate and listener are created at most once, under
        // the application lock.
        ActiveGuidanceManager guidanceManager = EngineManager.getEngineManager()
          .getEngine().getActiveGuidanceManager();

        SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(this);

        boolean isParticipating =
          prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false);

        DataStore dataStore = EngineManager.getEngineManager().getDataStore();
        PersistentSharedRoute shareRoute = null;

        try {
            shareRoute = DistributedRouteUtils.getPersistentSharedRouteFromDataStore(dataStore);

            // Create the Distributed Route Manager Delegate (android delegate for engine)
            // and the Manager.
            synchronized(this) {
                if (mDistributedRouteManager == null) {
                    mDistributedRouteManagerDelegate =
                      new DistributedRouteManagerDelegate(this,
                      "com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService", SilentBTProxyService.class);
                    // create the listener that suggests route sharing participation to the user
                    mDistributedRouteListener = new DistributedRouteListener(this,
                      guidanceManager);
                    // create the distributed route manager for sharing
                    mDistributedRouteManager = new DistributedRouteManager(
                      mDistributedRouteManagerDelegate.getNativeAdapter(),
                      mDistributedRouteListener.getNativeAdapter(),
                      EngineManager.getEngineManager().getEngine().getLocationResolver(),
                      DistributedRouteManager.DeviceType.DeviceTypeMobile,
                      shareRoute, isParticipating);

                    mDistributedRouteManagerDelegate.setDistributedRouteManager(mDistributedRouteManager);
                }
            }

            // Pass the access token and the foreground state to the manager and
            // register for application background status changes
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread. If no activity is RESUMED, the manager is
                    // told it is in the background before the listener registers, since no resume
                    // or pause callback would report the current state.
                    ActivityRegistry.AppStatus status = getActivityRegistry().getStatus();

                    MapsafeAccessToken accessToken = EngineServiceParameters.getInstance().getMapsafeAccessToken();

                    if (accessToken != null) {
                        mDistributedRouteManager.setAuthenticationTokens(
                          accessToken.getToken(), accessToken.getProvider());
                    }
                    if (status != ActivityRegistry.AppStatus.RESUMED) {
                        mDistributedRouteManager.setIsApplicationOnForeground(false);
                    }
                    getActivityRegistry().register(mApplicationBackgroundStatusListener);
                }
            });
            // ensure objects are cleared out on engine shutdown
            EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
                @Override
                public void onShutdown() {
                    Logger.d(LOG_TAG, "destroying DistributedRouteManager");
                    // The background listener is unregistered before the manager is released, so
                    // no callback reaches a released manager.
                    getActivityRegistry().unregister(mApplicationBackgroundStatusListener);

                    mDistributedRouteManager.release();
                    mDistributedRouteManager = null;
                    mDistributedRouteListener.destroy();
                    mDistributedRouteListener = null;
                    mDistributedRouteManagerDelegate.destroy();
                    mDistributedRouteManagerDelegate = null;
                }
            });
        }
        finally {
            // Released whether or not creating the manager succeeded.
            if (shareRoute != null) {
                shareRoute.release();
            }
        }
    }

    /** @return Get the current instance of the Distributed Route Manager. */
    public synchronized DistributedRouteManager getDistributedRouteManager() {
        // Null until initDistributedRouteManager has run, and again after engine shutdown.
        if (mDistributedRouteManager == null) {
            Logger.d(LOG_TAG, "Warning. Trying to access DRM before it is initialised. Returning null");
        }
        return mDistributedRouteManager;
    }
}
