package com.melvera.SmartGPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.Common.CloudMadeConfigUtils;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Location;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;
import com.quanotra.SmartEco.CloudMade.USSUtils;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.EngineStringLocaliser;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Creates engine parameters for the SmartPhone app.
 * This class is a singleton. An instance must be created using the public constructor
 * when the app is first created. After creation, the current instance (i.e. the one created)
 * may be obtained by calling the static getInstance() method.
 *
 */
public final class MainEngineServiceParams extends EngineServiceParameters
{
	private static final String LOG_TAG = "MainEngineServiceParams";
	
	private static final String FAKE_DEVICE_ID = "FAK3MAG!CU1D";
	private static final String DEBUG_XML_MAPSAFE_ACCESS_TOKEN_KEY = "CMMapSafeToken";
	private static final String DEBUG_XML_MAPSAFE_PROVIDER_KEY = "CMMapSafeProvider";
	
	/** Hard-coded MapSafe provider string used with the user's registration token.
	 */
	private static final String MAPSAFE_PROVIDER_MAGELLAN = "magellan";
	
	/**
	 * Preference key for "clear Cloudmade directory" flag.
	 * (Set when PREF_KEY_REGISTRATION_USER_TOKEN changes, so that the Cloudmade directory
	 * can be cleared when the Engine service is started again.)
	 */
	private static final String SETTING_CLEAR_CLOUDMADE_DIR = 
		"com.melvera.SmartGPS.MainEngineServiceParams.SettingClearCloudmadeDir";
	
	private final MainApplication mApplication;
	private CloudMadeConfig mCloudMadeConfig;
	private final SharedPreferences mSettings;

	/**
	 * Create a new MainEngineServiceParams.  Called once by MainApplication (and only by that), when the
	 * app is first created.
	 * @param application The MainApplication to which this engine services will belong.
	 */
	public MainEngineServiceParams(MainApplication application)
	{
		mApplication = application;
		
		//  Set up access to application preferences
		mSettings = PreferenceManager.getDefaultSharedPreferences(application);

		//  If the external storage isn't currently available, we can't access
		//  the debug.xml file; so as well as calling the broadcast receiver
		//  immediately below, we also register to receive MEDIA_MOUNTED events.
		BroadcastReceiver mediaMountedBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				// Mount events can arrive while the external files path is still null. In that
				// case nothing is built and the receiver stays registered, waiting for a later
				// event.
				if (getEngineFilesPath() != null) {
					//  Get up to date debug settings
					setDebugProperties(loadDebugXML(context));
					
					// Create Cloudmade config
					Logger.i(LOG_TAG, "Creating CloudMadeConfig");
					mCloudMadeConfig = new CloudMadeConfig();
					if (ServerURLProvider.useStagingApiKey()) {
						mCloudMadeConfig.mApiKey = application.getString(R.string.CLOUDMADE_API_KEY_STAGING);
					} else { // Production, disabled or other - point to Production key
						mCloudMadeConfig.mApiKey = application.getString(R.string.CLOUDMADE_API_KEY_PRODUCTION);
					}
					//  No hybrid directory is used
					mCloudMadeConfig.mHybridDir = null;
					mCloudMadeConfig.mCacheSizeMb = "0";
					mCloudMadeConfig.mMapsafeDir = getCloudMadeDir() + "/mapsafe";
					
					// Note hybridServerType is always online
					mCloudMadeConfig.mHybridServerType = "Online";
					
					// The server type follows the same staging test as the API key, so key and
					// server always match.
					if (ServerURLProvider.useStagingApiKey()) {
						mCloudMadeConfig.mMapsafeServerType = "Staging";
					} else { // Production, disabled or other - point to Production key
						mCloudMadeConfig.mMapsafeServerType = "Production";
					}

					mCloudMadeConfig.mMapsafeUserId = "";
					mCloudMadeConfig.mDeviceID = getDeviceID();
					
					mCloudMadeConfig.mUseLegacyMapsafeApi = false;
					
					// Smart data goes into the app's external "CloudMade" files directory
					mCloudMadeConfig.mSmartDataDataLocation = context.getExternalFilesDir("CloudMade").getAbsolutePath();
					
					// Now populate the remaining server settings
					CloudMadeConfigUtils.populateConfigServers(mCloudMadeConfig);

					// Unregistering stops later mount events from rebuilding the config. This is
					// also reached through the direct call in the constructor, so the receiver
					// must already be registered by then; Android throws IllegalArgumentException
					// when unregistering a receiver that is not registered.
					context.unregisterReceiver(this);
				}
			}
		};

		
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// MEDIA_MOUNTED broadcasts carry a file: data URI, so a filter without this scheme would
		// never match them.
		filter.addDataScheme("file");
		// Registration has to come before the direct onReceive call below, because a successful
		// onReceive unregisters the receiver.
		mApplication.registerReceiver(mediaMountedBroadcastReceiver, filter);
		
		if (getEngineFilesPath() != null) {
			//  We can get to the external storage
			mediaMountedBroadcastReceiver.onReceive(mApplication, null);
		} else {
			//  The external storage isn't accessible; we won't be able
			//  to load debug settings
			Logger.w(LOG_TAG, "External storage is not mounted");
		}

		//  Listen for changes to get notified when the mapsafe user's access token changes
		//  (so we can notify Distributed Routing)
		mSettings.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
		}
	
	/** Get the single instance of this class.  Returns null (and logs an error)
	 *  if no instance has yet been created.
	 */
	public static MainEngineServiceParams getInstance()
	{
		MainEngineServiceParams instance = (MainEngineServiceParams)EngineServiceParameters.getInstance();
		if (instance == null) {
			Logger.e(LOG_TAG, "Trying to get instance of not yet created singleton");
		}
		return instance;
	}
	
	public void refreshDebugProperties()
	{
		// This reloads debug.xml on demand. It does not rebuild the CloudMade config, which keeps
		// the values from when it was created.
		setDebugProperties(loadDebugXML(mApplication));
	}
	
	/** Get the engine files path, i.e. the root files directory of the
	 *  application's external storage.
	 *  If the external storage is not mounted, the path returned is null.
	 *  As well as being used in this class, this function is also exported
	 *  as a static for access by the MainApplication.
	 */
	public static String getEngineFilesPath(Context context)
	{
		File externalFilesDir = context.getExternalFilesDir(null);
		return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
	}
	
	/** 
	 * Return debug properties loaded from XML; don't fail if the xml
	 * doesn't exist, but do report failures via the Logger.
	 */
	private static Properties loadDebugXML(Context context)
	{
		Properties properties = new Properties();
		
		/*
		 * A debug.xml file in the engine files directory on the phone 
		 * can be used to supply additional test parameters to the phone. 
		 * The parameters that can be supplied through the debug.xml file
		 * include the following:
		 * 
		 * Key                   Values
		 * 
		 * AppDebugString        Any string set to feed into App Debug String in Engine
		 * GPSReplayEnabled      1 to replay GPS NMEA file, 0 to use real GPS input
		 * GPSReplayFileName     Path and filename of GPS NMEA file to replay
		 * TrafficLoggingEnabled  1 to enable traffic recording, 0 to disable (implies GPS is being logged)
		 * TrafficLogFileName     Path and filename of file to log traffic and GPS data to.
		 * TrafficReplayEnabled  1 to enable traffic replay (ignore live traffic and rely only on replay data)
		 * TrafficReplayFileName Path and filename of traffic and GPS data file to replay (implies GPS is also being explicitly replayed).
		 * disableRDCTMCTraffic	 1 Use ONLY IP traffic, 0 Use both TMC and IP traffic
		 * disableIPTraffic      1 Use ONLY RDS/TMC traffic, 0 Use both IP and TMC traffic
		 * 
		 */
		String enginePath = MainEngineServiceParams.getEngineFilesPath(context);
		// Returning an empty Properties lets callers keep using their defaults, e.g. "0" for every
		// replay switch.
		if (enginePath == null) {
			//  The external storage just isn't mounted right now.
			//  We'll return an empty set of properties; that seems more useful than returning
			//  null or throwing an exception.
			Logger.e(LOG_TAG, "Could not load debug.xml; external storage inaccessible");
		} else {
			try {
				File externalDir = new File(enginePath + "/debug.xml");
				// A missing debug.xml is not an error; the result is simply empty.
				if (externalDir.exists()) {
					FileInputStream in = new FileInputStream(externalDir);
					try {
						properties.loadFromXML(in);
					} finally {
						// Closing in finally releases the stream even when XML parsing throws.
						in.close();
					}
				}
			} catch (IOException e) {
				Logger.e(LOG_TAG, "Could not load debug.xml; got exception:", e);
				//  We'll still return the partial properties loaded
			}
		}
		
		return properties;
	}
	
	@Override
	public boolean clearCloudMadeOnStartup()
	{
		// The flag is set to true when the registration token changes and reset by
		// notifyCloudMadeCleared, so the directory is cleared only on the startup after a change.
		return mSettings.getBoolean(SETTING_CLEAR_CLOUDMADE_DIR, false);
	}
	
	@Override
	public void notifyCloudMadeCleared()
	{
		mSettings.edit().putBoolean(SETTING_CLEAR_CLOUDMADE_DIR, false).apply();
	}
	
	@Override
	public String getCloudMadeDir()
	{
		String engineFilesPath = getEngineFilesPath();
		// This is null whenever external storage is unavailable. When the config is built, the
		// storage check has just passed, so the mapsafe path does not start with "null".
		return engineFilesPath == null ? null : engineFilesPath + "/CloudMade";
	}
	
	@Override
	public CloudMadeConfig getCloudMadeConfig()
	{
		//  Null until the external storage has been available
		return mCloudMadeConfig;
	}
	
	@Override
	public String fetchCloudMadeDeviceToken()
	{
		// The config exists only once external storage has been seen, either in the constructor or
		// on a later MEDIA_MOUNTED event.
		if (mCloudMadeConfig == null) {
			throw new IllegalStateException("CloudMade is not configured, cannot fetch device token");
		}
		
		String deviceTokenSettingsString = mApplication.getString(R.string.PREF_KEY_CLOUDMADE_DEVICE_TOKEN);
		String token = mSettings.getString(deviceTokenSettingsString, null);
		// A token is fetched only when none is cached. If the fetch returns null, nothing is
		// stored and the next call tries again.
		if (token == null) {
			// No device token was cached in the settings, fetch a new one
			token = USSUtils.getDeviceToken(mApplication.getDeviceID(), getCloudMadeConfig().mApiKey);
			if (token != null) {
				// Store the device token in the settings
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString(deviceTokenSettingsString, token);
				editor.apply();
			}
		}
		return token;
	}

	@Override
	public MapsafeAccessToken getMapsafeAccessToken()
	{
		String tokenProvider;
		String token;
		
		// A debug.xml token overrides the registration token. If the provider key is absent, the
		// provider becomes "".
		if (hasDebugProperty(DEBUG_XML_MAPSAFE_ACCESS_TOKEN_KEY)) {
			// Debug.xml file explicitly specifies a mapsafe access token
			tokenProvider = getDebugProperty(DEBUG_XML_MAPSAFE_PROVIDER_KEY, "");
			token = getDebugProperty(DEBUG_XML_MAPSAFE_ACCESS_TOKEN_KEY, "");
		}
		else if (mSettings.contains(mApplication.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN))) {
			// Hard-coded provider string; see comment at top of this file.
			tokenProvider = MAPSAFE_PROVIDER_MAGELLAN;
			
			// We have registered as a user with the Mapsafe server;
			// use the Magellan user token to access mapsafe.
			token = mSettings.getString(mApplication.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN), "");
		} else {
			// With neither a debug token nor a registration token, callers get null rather than an
			// empty token.
			return null;
		}
		
		return new MapsafeAccessToken(tokenProvider, token);
	}
	
	@Override
	public boolean clearMapsafeOnStartup()
	{
		return false;
	}

	@Override
	public void notifyMapsafeCleared()
	{
	}
	
	@Override
	public POITypeMapping getPOITypeMapping() {
		return mApplication.getPoiTypeManager().getPOITypeMapping();
	}
	
	@Override
	public String getDeviceID()
	{
		return mApplication.getDeviceID();
	}
	
	@Override
	public String getMapID()
	{
		return FAKE_DEVICE_ID;	// Hard-coded; we get the real device ID using getDeviceID
	}
	
	@Override
	public String getGPSReplayFile()
	{
		/* Key                   Values
		 * 
		 * GPSReplayEnabled      1 to replay GPS NMEA file, 0 to use real GPS input
		 * GPSReplayFileName     Path and filename of GPS NMEA file to replay
		 * 
		 */

		if (!getDebugProperty("GPSReplayEnabled", "0").equals("0")) {
			return getDebugProperty("GPSReplayFileName", "");
		}
		return null;
	}
	
	@Override
	public String getCacheStatusRecordFile()
	{
		/*
		 * CacheLoggingFileName  Path and filename of file to log cache status data to.
		 */
		return getDebugProperty("CacheLoggingFileName", "");

	}
	
	@Override
	public String getCacheStatusReplayFile()
	{
		/*
		 * CacheReplayFileName  Path and filename of file to replay cache status data from.
		 */
		return getDebugProperty("CacheReplayFileName", "");

	}
	
	@Override
	public String getTrafficReplayFile()
	{
		/*
		 * TrafficReplayEnabled  1 to enable traffic replay (ignore live traffic and rely only on replay data)
		 * TrafficReplayFileName Path and filename of traffic and GPS data file to replay (implies GPS is also being explicitly replayed).
		 */
		if (!getDebugProperty("TrafficReplayEnabled", "0").equals("0")) {
			return getDebugProperty("TrafficReplayFileName", "");
		}
		return null;
	}

	@Override
	public String getTrafficRecordFile()
	{
		/*
		 * TrafficLoggingEnabled  1 to enable traffic recording, 0 to disable (implies GPS is being logged)
		 * TrafficLogFileName     Path and filename of file to log traffic and GPS data to.
		 */
		if (!getDebugProperty("TrafficLoggingEnabled", "0").equals("0")) {
			return getDebugProperty("TrafficLogFileName", "");
		}
		return null;
	}

	@Override
	public Boolean getDisableRDSTMCTrafficFlag()
	{
		/*  disableRDCTMCTraffic	 1 Use ONLY IP traffic, 0 Use both TMC and IP traffic */
		return getDebugProperty("disableRDCTMCTraffic", "0").equals("1");
	}
	
	@Override
	public Boolean getDisableIPTrafficFlag()
	{
		/*  disableIPTraffic      1 Use ONLY RDS/TMC traffic, 0 Use both IP and TMC traffic */
		return getDebugProperty("disableIPTraffic", "0").equals("1");
	}

	@Override
	public Context getContext()
	{
		return mApplication;
	}
	
	@Override
	public String getEngineFilesPath()
	{
		return MainEngineServiceParams.getEngineFilesPath(mApplication);
	}
	
	@Override
	public String getAppDebugString() 
	{
		/*
		 * AppDebugString        Any string set to feed into App Debug String in Engine
		 */
		return getDebugProperty("AppDebugString", "");
	}
	
	@Override
	public Engine.Units getEngineUnits()
	{
		String distanceUnits = mSettings.
				getString(mApplication.getString(R.string.PREF_KEY_UNITS), "mi");
		
		// An unset preference defaults to "mi", giving imperial. Every other stored value,
		// including "km" or an empty string, gives metric.
		if (distanceUnits.contentEquals("mi")) {
			return Engine.Units.UNITS_IMPERIAL;
		} else {
			return Engine.Units.UNITS_METRIC;
		}
	}
	
	@Override
	public void notifyActiveRoutePersisted(long timeUTC) 
	{
		/* Do nothing; not supported on Smartphone */
	}
	
	@Override
	public IAppLocaliser createAppLocaliser()
	{
		return new EngineStringLocaliser(mApplication, mSettings, "VoiceSelection.VOICE_PREFERENCE_KEY");
	}
	
	@Override
	public DataStore.IDefaultLocationNameBuilder getDataStoreDefaultNameBuilder()
	{
		return new DataStore.IDefaultLocationNameBuilder() {
			@Override
			public String getDefaultLocationName(Location location)
			{
				FormattedAddress formattedAddress = location.getFormattedAddress(false);
				// Release sits in finally so the formatted address is freed even when
				// getTitleField throws.
				try {
					return formattedAddress.getTitleField();
				} finally {
					formattedAddress.release();
				}
			}
		};
	}
	
	@Override
	public LastGPSFixManager createLastGPSFixManager()
	{
		//  SmartPhone instance of LastGPSFixManager, saving the last GPS fix in its own preferences
		return new SmartPhoneLastGPSFixManager(mApplication, mApplication.getSharedPreferences("com.melvera.SmartGPS.Settings.LastGPS", Context.MODE_PRIVATE));		
	}
	
	@Override
	public boolean isWeatherMapSupported()
	{
		// Weather maps are not supported on the smartphone
		return false;
	}
	
    // Listener for shared preference changes
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if (key.equals(mApplication.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN))) {
				Logger.i(LOG_TAG, "Mapsafe access token changed, will clear Cloudmade directory on startup");
				
				// The user token has changed; indicate that the CloudMade directory
				// needs to be cleared on next startup
				mSettings.edit().putBoolean(SETTING_CLEAR_CLOUDMADE_DIR, true).commit();
				
				// And notify distributed routing manager of the new token
				MapsafeAccessToken mapsafeToken = getMapsafeAccessToken();
				DistributedRouteManager distributedRouteManager = mApplication.getDistributedRouteManager();
				if (mapsafeToken != null && distributedRouteManager != null) {
					distributedRouteManager.setAuthenticationTokens(mapsafeToken.getToken(), mapsafeToken.getProvider());
				}
			}
		}
    };
}
