/*
 * Brings the navigation engine up before the rest of the app runs, and finishes with RESULT_OK
 * once the engine, search factory and store are ready. onCreate either returns at once (cycler
 * requested, or engine already loaded) or registers mEngineInitListener with the EngineManager. It
 * then takes one of three resource paths: download all resources when servers.xml is absent, run a
 * background update check after an app upgrade, or start NavigatorService directly. Engine success
 * leads to onEngineReady, and failure maps the error to a download, an error screen or a plain
 * finish. A finished download returns through onActivityResult, which registers the listener again
 * and starts the service.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.ResourceDownload.BundleDownloadActivity;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.ResourceDownload.MapBundleProvider;
import com.melvera.SmartGPS.ResourceDownload.ResourceBundleProvider;
import com.melvera.SmartGPS.ResourceDownload.ResourceUpdateRunnable;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.OffboardFactoryConfig;
import com.quanotra.EML.Searching.SearchFactoryParams;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * This indicates the initialization state of the EML Engine. When the engine is loaded, the activity reports
 * its result and finishes.
 */
public final class EngineLoadActivity extends Activity {

	private static final String LOG_TAG	= "EngineLoadActivity";
	
	/**
	 *	The request code used to track the {@link BundleDownloadActivity} result 
	 */
	private static final int REQUEST_CODE_BUNDLE_DOWNLOAD = 0;
	
	/**
	 * The engine manager the init listener is registered with.
	 */
	private WeakReference<EngineManager> mEngineManagerRef;
	
	/**
	 * Once the activity has started we make sure not to reload it
	 */
	private static final String STATE_STARTED = "EngineLoadActivity.started";

    /**
     * Dismisses every notification in the app's notification manager when the head unit connects;
     * a disconnect does nothing. It is registered only between onStart and onStop.
     */
    private final MySpinServerSDK.ConnectionStateListener mConnectionStateListener = new MySpinServerSDK.ConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(boolean connected) {
            if (connected) {
                // The head unit is connected so we close any notifications we've raised.
                NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
            }
        }
    };

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Logger.d(LOG_TAG, "onCreate...");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_engineload);
		
		//Check to see if we should bring the cycler back.
		Intent i = this.getIntent();
		// The cycler extra is read only when it is present; a missing extra or a false value falls
		// through to normal engine loading.
		if(i.hasExtra(ViewCycler.class.getName()))
		{
			boolean show = i.getExtras().getBoolean(ViewCycler.class.getName());
			
			if(show)
			{
				//Show the cycler!
				ViewCycler.setActivity(this);
				
				// Returns before any listener registration, so mEngineManagerRef stays null.
				return;
			}
		}

        // Don't relaunch the activity if the engine is up and running
        MainApplication application = (MainApplication) this.getApplication();
        // With the engine already loaded the caller can continue at once, so no listener, resource
        // check or service start happens here.
        if (application.getEngineLoadState() == MainApplication.EngineLoadState.SUCCESS) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Initialize the engine manager before mapdata.
            EngineManager engineManager = EngineManager.getEngineManager();
            // Registration comes before the restore check below, so an instance recreated after
            // rotation is also registered even though it skips the resource checks.
            engineManager.registerInitListener(mEngineInitListener);
            // Held weakly; onDestroy uses it to remove the listener if the manager is still
            // reachable.
            mEngineManagerRef = new WeakReference<>(engineManager);

            // Don't start this activity a second time if it has already been started. The
            // activity is still be created for screen resize or screen rotated
            if (savedInstanceState != null) {
                // Written as true in onSaveInstanceState, so an instance recreated for rotation or
                // resize returns here after registering, without restarting the resource checks.
                boolean started = savedInstanceState.getBoolean(EngineLoadActivity.STATE_STARTED);
                if (started) {
                    return;
                }
            }

            // Check resources
            File serverFile = new File(getExternalFilesDir(null) + "/servers.xml");
            // servers.xml in the external files directory marks that resources were downloaded;
            // without it the full resource bundle is requested, not only maps.
            if (!serverFile.exists()) {
                startDownloadActivity(false);
            } else if (checkIfNewApplicationIsInstalled()) {
                // The updated resources are present, but there could be new resources available
                Logger.i(LOG_TAG, "Installed new version of the application, check for new resources");
                // The check runs on its own thread. The service starts only when no update is
                // needed, and the version code is saved first so that the next launch takes the
                // plain path.
                ResourceUpdateRunnable updateRunnable = new ResourceUpdateRunnable(this, 0,
                        new ResourceUpdateRunnable.OnCompletedListener() {
                    @Override
                    public void onNoUpdatesRequired() {
                        Logger.d(LOG_TAG, "Completed resource bundle update");
                        new BundleVersionChecker(getApplicationContext()).saveApplicationVersionCode();
                        Logger.d(LOG_TAG, "Start NavigatorService...");
                        startService(new Intent(EngineLoadActivity.this, NavigatorService.class));
                    }

                    @Override
                    public void onUpdateCheckFailed() {
                        // A failed check ends the activity without starting the service.
                        finish();
                    }
                });
                Thread resourceUpdateThread = new Thread(updateRunnable, "Resource update check");
                resourceUpdateThread.start();
            } else {
                // The resources appear to be present
                Logger.d(LOG_TAG, "Start NavigatorService...");
                startService(new Intent(this, NavigatorService.class));
            }
        }
	}

    @Override
    protected void onStart() {
        try {
            // A MySpinException from registration is only printed; the activity carries on without
            // dismissing notifications on connect.
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(mConnectionStateListener);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final MainApplication app = (MainApplication)getApplication();
        // Paired with appActivityPaused in onPause.
        app.getActivityRegistry().appActivityResumed();
    }

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
		savedInstanceState.putBoolean(STATE_STARTED, true);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPause()
	{
		final MainApplication app = (MainApplication)this.getApplication();
		app.getActivityRegistry().appActivityPaused();
		
		super.onPause();
	}

    @Override
    protected void onStop() {
        try {
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(mConnectionStateListener);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

	@Override
	protected void onDestroy()
	{
		// Null when onCreate returned early (cycler shown or engine already loaded), since
		// nothing was registered then.
		if (mEngineManagerRef != null)
		{
			EngineManager engineManager = mEngineManagerRef.get();
			if (engineManager != null) 
			{
				engineManager.removeInitListener(mEngineInitListener);
			}
		}
		
		super.onDestroy();
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//A request is done, verify what it was for (using the code)
        switch(requestCode) {
        //The resource download request has been finished
        case REQUEST_CODE_BUNDLE_DOWNLOAD:
        	// On success the version code is saved so the next launch does not treat the install
        	// as new. Any other result, including a cancelled download, finishes the activity.
        	if(resultCode == RESULT_OK)
        	{
        		new BundleVersionChecker(getApplicationContext()).saveApplicationVersionCode();

        		//Init Engine
        		EngineManager engineManager = EngineManager.getEngineManager();
                // This path is reached after startDownloadActivity, called from onCreate or from
                // onEngineInitFailed, so the reference and registration are set here as well.
                mEngineManagerRef = new WeakReference<>(engineManager);
                engineManager.registerInitListener(mEngineInitListener);

                startService(new Intent(this, NavigatorService.class));
        	}
        	//Something went wrong, close down the app
        	else
        		finish();
            break;
        default:
            break;
	    }
    }

	@Override
	public void onBackPressed() {
		//Back button intentionally disabled
	}
	
	/**
	 * Both callbacks hand work back to the UI thread before touching the activity: success through
	 * AsyncTask's onPostExecute, failure through runOnUiThread.
	 */
	private final EngineManager.EngineInitListener mEngineInitListener = new EngineManager.EngineInitListener() {
        @Override
        public void onEngineInitComplete(final Engine engine) {
            final MainApplication app = (MainApplication)getApplication();
            
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            	@Override
            	protected Void doInBackground(Void... params) {
            		// Route manager setup runs in doInBackground, off the UI thread; onEngineReady
            		// follows only after it returns.
            		app.initDistributedRouteManager();
            		return null;
            	}
            	
            	@Override
        		protected void onPostExecute(Void result) {
            		EngineLoadActivity.this.onEngineReady(engine);
            	}
            };
            task.execute();
        }

        @Override
        public void onEngineInitFailed(final Engine.Error error) {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EngineLoadActivity.this.onEngineInitFailed(error);
				}
			});
        }
    };
    
	/**
	 * Requires a non-null engine. It configures the search factory and stores the engine in the
	 * application, then waits for the store to initialise. The activity finishes in both outcomes,
	 * with RESULT_OK only on success.
	 */
	private void onEngineReady(final Engine engine) {
		Assert.assertNotNull(engine);
		
	    // Runs before app.setEngine because setupSearchFactory reads the engine from
	    // EngineManager, not from the application.
	    setupSearchFactory(getApplicationContext());

		final MainApplication app = (MainApplication)getApplication();
		app.setEngine(engine);
		
		app.getStoreInstance().initialise(new BaseStoreInstance.InitialiseHandler() {
			@Override
			public void onResult(boolean result)
			{
				if (result)
				{
					Logger.d(LOG_TAG, "Engine started.");
					// Let calling activity know that everything is ready
					setResult(RESULT_OK);
					
					// Offboard request formats are configured only after the store succeeded, and
					// only for an offboard engine.
					if (engine.isOffboard()) {
				        EngineLoadActivity.setupOffboard(
				        		EngineLoadActivity.this.getApplicationContext());
					}
				} else {
					// A store failure shows the generic startup error title. No result is set, so
					// the caller receives Android's default RESULT_CANCELED.
					Intent intent = new Intent(EngineLoadActivity.this, ErrorNotificationActivity.class);
		    		intent.putExtra(	"RouteCalcNotificationActivity.title",
		    							R.string.ID_STARTUP_UNDEFINED_TITLE);
		    		
		    		Logger.d(LOG_TAG, "StoreInstance initialization failure");
		    		startActivity(intent);
				}
	    		
				finish();
			}
		});
	}
	
	private void onEngineInitFailed(final Engine.Error error) {
		Logger.d(LOG_TAG, "Engine start error: "+error);
        // ERROR_UNKNOWN requests the full resource bundle. ERROR_MAP_LOAD requests maps only when
        // DOWNLOAD_MAPS_SEPARATELY is true, and otherwise the full bundle. Both keep the activity
        // open for the download result. The license error and every unlisted error show an error
        // screen and finish; a user interruption just finishes.
        switch(error) {
	        case ERROR_UNKNOWN:
	        	startDownloadActivity(false);
	        	break;
	        case ERROR_MAP_LOAD:
	        	startDownloadActivity(this.getResources().getBoolean(R.bool.DOWNLOAD_MAPS_SEPARATELY));
	        	break;
	        case ERROR_MAP_SECURITY:
	        	Intent intent = new Intent(EngineLoadActivity.this, ErrorNotificationActivity.class);
	    		intent.putExtra(	"RouteCalcNotificationActivity.title",
	    							R.string.ID_STARTUP_LICENSE_TITLE);
	    		startActivity(intent);
	        	finish();
	        	break;
	        case ERROR_USERINTERRUPTED:
	        	finish();
	        	break;
	        default:
	        	// Reuses the intent variable declared in the ERROR_MAP_SECURITY case, since all
	        	// cases of a switch share one scope.
	        	intent = new Intent(EngineLoadActivity.this, ErrorNotificationActivity.class);
	    		intent.putExtra(	"RouteCalcNotificationActivity.title",
	    							R.string.ID_STARTUP_UNDEFINED_TITLE);
	    		startActivity(intent);
	        	finish();
        }
	}

    /**
     * Returns true only for a non-developer build whose current version code is greater than a
     * positive saved code. For example, saved 41 and current 42 gives true; saved 0 (nothing
     * saved) or current 41 gives false.
     */
    private boolean checkIfNewApplicationIsInstalled() {
        boolean ret = false;
		BundleVersionChecker checker = new BundleVersionChecker(getApplicationContext());

        // Developer builds never report a newly installed version
        if (!checker.isDeveloperBuild()) {
            ret = true;
            final int appVersionCode = checker.getCurrentApplicationVersionCode();
            final int oldAppVersionCode = checker.getSavedApplicationVersionCode();
            Logger.d(LOG_TAG, String.format("App version: %d, old app version: %d", appVersionCode, oldAppVersionCode));
            if (oldAppVersionCode <= 0 || appVersionCode <= oldAppVersionCode) {
                // No app version saved, or the app version has not changed => no need to load resources
                ret = false;
            }
        }

        return ret;
    }

	private static void setupOffboard(
			Context context)
	{
		// getIdentifier returns 0 when the string name does not exist in the package named by
		// ID_PACKAGE_NAME, which is what the checks below test.
		int keywordSearchFormatID = context.getResources().
				getIdentifier(	"OFFBOARD_KEYWORD_SEARCH_FORMAT",
								"string",
								context.getString(R.string.ID_PACKAGE_NAME));
		
		int categorySearchFormatID = context.getResources().
				getIdentifier(	"OFFBOARD_CATEGORY_SEARCH_FORMAT",
								"string",
								context.getString(R.string.ID_PACKAGE_NAME));
		
		int reverseGeocodeFormatID = context.getResources().
				getIdentifier(	"OFFBOARD_REVERSE_GEOCODE_FORMAT",
								"string",
								context.getString(R.string.ID_PACKAGE_NAME));
		
		int batchReverseGeocodeFormatID = context.getResources().
				getIdentifier(	"OFFBOARD_BATCH_REVERSE_GEOCODE_FORMAT",
								"string",
								context.getString(R.string.ID_PACKAGE_NAME));

		// The keyword, category and reverse geocode formats are all required, and without any one
		// of them offboard stays unconfigured. The batch format is optional.
		if (keywordSearchFormatID != 0 && categorySearchFormatID != 0 && reverseGeocodeFormatID != 0)
		{
			OffboardFactoryConfig settings = new OffboardFactoryConfig();
			
			// Each request format is the geocoding server URL with the format string appended.
			String urlBase =
					ServerURLProvider.getServerURL(ServerURLProvider.ServerType.GeocodingServer);
			
			settings.mKeywordRequestFormat =
					urlBase+context.getString(keywordSearchFormatID);
			
			settings.mPoiCategoryRequestFormat =
					urlBase+context.getString(categorySearchFormatID);

			settings.mReverseGeocodeRequestFormat =
					urlBase+context.getString(reverseGeocodeFormatID);
			
			if (batchReverseGeocodeFormatID != 0) {
				settings.mBatchReverseGeocodeRequestFormat =
						urlBase+context.getString(batchReverseGeocodeFormatID);
			}

			Engine engine = EngineManager.getEngineManager().getEngine();
			engine.configureOffboard(settings);
		}
	}

	private void setupSearchFactory(Context context) {
		Resources resources = context.getResources();

		// The map name and provider name arrays are passed as separate lists, in resource order.
		SearchFactoryParams searchFactoryParams = new SearchFactoryParams(
				resources.getString(R.string.SEARCH_FACTORY_DEFAULT_PROVIDER),
				Arrays.asList(
						resources.getStringArray(R.array.SEARCH_FACTORY_MAP_NAMES)),
				Arrays.asList(
						resources.getStringArray(R.array.SEARCH_FACTORY_PROVIDER_NAMES)));

		try {
			EngineManager.getEngineManager().getEngine().configureSearchFactory(searchFactoryParams);
		}
		finally {
			// Released in finally so the params are freed even if configuring throws.
			searchFactoryParams.release();
		}
	}

	/**
	 * true picks MapBundleProvider with the missing-maps title; false picks ResourceBundleProvider
	 * with the missing-resources title. Both providers are given the external files directory.
	 */
	private void startDownloadActivity(boolean ifMissingMapsOnly) {
		Intent intent = new Intent(this, BundleDownloadActivity.class);
    	
    	File path = getExternalFilesDir(null);
    	
    	if (ifMissingMapsOnly) {
    		intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER", new MapBundleProvider(this, path));
    		intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", R.string.ID_STARTUP_MISSING_TITLE);
    	}
    	else {
    		intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER", new ResourceBundleProvider(this, path));
    		intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", R.string.ID_STARTUP_RESOURCE_MISSING_TITLE);
    	}
    	
    	// The result comes back to onActivityResult under REQUEST_CODE_BUNDLE_DOWNLOAD.
    	startActivityForResult(intent, REQUEST_CODE_BUNDLE_DOWNLOAD);
	}
}
