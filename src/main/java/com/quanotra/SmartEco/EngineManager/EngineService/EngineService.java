/*
 * Android service that owns the navigation engine's lifetime. A start with an intent creates one
 * ConcreteImplementation, which builds the engine on a separate thread. Creation runs doCreate and
 * then tryCreateEngine, which starts engine init, location, cache logging, CloudMade resources and
 * the data store. It marks the implementation as constructed only after all of these steps
 * succeed. If onDestroy comes before that point, destroy only sets a flag, and the creation thread
 * acts on it in its finally block by posting the shutdown to the main looper. Clients in the same
 * process reach the service through LocalBinder.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cm.jni.CMTHybrid.CMTHybridLoader;
import com.quanotra.EML.DebugServices;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class EngineService extends Service {

	private static final String LOG_TAG = "EngineService";

	/**
	 * Binder for same-process clients. onBind returns this single instance for every bind.
	 */
	public class LocalBinder extends Binder {
		public EngineService getService() {
			// Return this instance so clients can call public methods
			return EngineService.this;
		}
	}

	/**
	 * Null until the first start with a non-null intent, and null again after onDestroy. Later
	 * starts reuse the existing instance, so the engine is created once per service lifetime.
	 */
	private ConcreteImplementation mImpl = null;


    private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( null == intent ) {
			// The system has restarted the service without a pending intent. We cannot sensibly
			//   perform any work in this case so will simply skip straight to stopping the service
			//   again.
			stopSelf();
		} else {
			if (null == mImpl) {
				mImpl = new ConcreteImplementation( EngineManager.getEngineManager());
			}
		}

		// Not restarted automatically once the service exits
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// CloudMade resources are unregistered and destroyed before the early return, so they are
		// released even when no implementation was ever created.
		CloudMadeResources cloudmade = SingletonObjectRegistry.getInstance().getObject(CloudMadeResources.class);
    	if (cloudmade != null) {
    		SingletonObjectRegistry.getInstance().unregisterObject(CloudMadeResources.class);
    		cloudmade.destroy();
    	}
		if( null == mImpl) {
			return;
		}

		// The manager is cleared before mImpl.destroy(). That call either shuts the manager down
		// now or, if construction is still running, leaves the shutdown to the creation thread.
		EngineManager.clearEngineManager();
		mImpl.destroy();
		mImpl = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}


	/**
	 * Deletes depth first: children go before their directory, because File.delete fails on a
	 * non-empty directory. A missing path or a failed delete is logged, not thrown, so clearing
	 * carries on with the remaining files.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if( ! fileOrDirectory.exists() ) {
			Logger.e(LOG_TAG, "Could not delete '" + fileOrDirectory.getAbsolutePath() + "' - does not exist");
		} else {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);
            if (!fileOrDirectory.delete()) {
                Logger.e(LOG_TAG, "Could not delete '" + fileOrDirectory.getAbsolutePath() + "'");
            }
		}
	}

    private class ConcreteImplementation {

        /**
         * Builds the engine off the main thread so that onStartCommand returns at once.
         */
        private final class EngineCreationThread extends Thread {
            private EngineCreationThread(String name) {
                super(name);
            }

            @Override public void run() {
               Looper.prepare();		// just for access to a message queue for java land events, should not dispatch them
                Engine.checkJNIThreadInit();
                final EngineManager engineManager = mEngineManager.get();
                // The manager is held weakly and may already be gone, in which case creation is
                // skipped.
                if (engineManager != null) {
                    try {
                        doCreate( engineManager);
                    }
                    catch (RuntimeException runtimeError) {
                        // A RuntimeException thrown out of doCreate, such as missing parameters or
                        // a missing engine path, clears the manager and shuts it down. The service
                        // itself is not stopped on this path.
                        Logger.e(LOG_TAG, "Error when initializing ConcreteImplementation", runtimeError);
                        EngineManager.clearEngineManager();
                        shutdownEngineManager();
                    }
                }
                else {
                    Logger.w(LOG_TAG, "No EngineManager, skip creating ConcreteImplementation");
                }
            }
        }
        /**
         * Held weakly so the implementation does not keep the manager alive. Each use reads it
         * again and allows for null.
         */
        final WeakReference<EngineManager> mEngineManager;
        Engine mEngine;
        /**
         * Set under the instance lock only after creation has fully succeeded. destroy reads it
         * under the same lock to choose between an immediate shutdown and a deferred one.
         */
        boolean mIsConstructed;
        /**
         * Set by destroy when it runs before construction completes. tryCreateEngine reads and
         * resets it with getAndSet(false), so the deferred teardown happens at most once.
         */
        final AtomicBoolean mDestructOnConstructed = new AtomicBoolean(false);


		ConcreteImplementation(final EngineManager engineManager) {
			mEngineManager = new WeakReference<EngineManager>(engineManager);
            // Create the engine on a separate thread
            new EngineCreationThread("EngineService-creation").start();
		}

		/**
		 * Runs on the creation thread. A thrown RuntimeException stops creation before the engine
		 * is started.
		 */
		void doCreate(EngineManager theEngineManager) {

			EngineServiceParameters esParams = EngineServiceParameters.getInstance();
			if (esParams == null) {
				throw new RuntimeException("No engine service parameters provided");
			}

            String enginePath = esParams.getEngineFilesPath();
            if (enginePath == null) {
                throw new RuntimeException("Cannot get engine files path - sdcard possibly unmounted");
            }

            CloudMadeConfig cloudMadeConfig = esParams.getCloudMadeConfig();
            // The hybrid library is loaded for any server type other than exactly "Online". A null
            // config means no hybrid.
            final boolean doHybrid = (cloudMadeConfig == null) ? false : !cloudMadeConfig.mHybridServerType.equals("Online");
            if (doHybrid) {
            	Logger.i(LOG_TAG, "loading Hybrid library...");
            	CMTHybridLoader.loadLibrary();
            }

            Engine.checkJNIThreadInit();

            //Now we have initialized the JNI Thread create objects to make debugging easier
            DebugServices.registerSelf();

            // The CloudMade directory is cleared before engine init, so the engine starts against
            // an empty directory. The parameters object is told only after the deletion.
            if (esParams.clearCloudMadeOnStartup()) {
                Logger.d(LOG_TAG, "Clearing Cloudmade data directory");
                File cloudMadeDirectory = new File( esParams.getCloudMadeDir() );
                deleteRecursive(cloudMadeDirectory);
                esParams.notifyCloudMadeCleared();
                Logger.d(LOG_TAG, "Cleared Cloudmade data directory");
            }

            tryCreateEngine(esParams, theEngineManager);
		}

		void tryCreateEngine(EngineServiceParameters esParams, EngineManager theEngineManager) {
            // These flags record whether teardown is needed and whether location was connected, so
            // the finally block undoes only what was actually set up.
            boolean engineNeedsToBeDestroyed = false;
            boolean locationServiceConnected = false;
            try {
                Context context = esParams.getContext();
                CloudMadeConfig cloudMadeConfig = esParams.getCloudMadeConfig();
                theEngineManager.startEngineInit(
                    esParams.getEngineFilesPath(),
                    esParams.getMapID(),
                    null,
                    esParams.getAppDebugString(),
                    cloudMadeConfig,
                    context,
                    esParams.createAppLocaliser(),
                    esParams.getPOITypeMapping());
                mEngine = theEngineManager.getEngine();
                mEngine.setUnits(esParams.getEngineUnits());

                WrappedLocationManager.getSharedInstance().connectToService(context, esParams.createLastGPSFixManager());
                locationServiceConnected = true;

                String replayFileName = esParams.getGPSReplayFile();
                if (replayFileName != null)
                    WrappedLocationManager.getSharedInstance().playBackLog(replayFileName);
                else
                    WrappedLocationManager.getSharedInstance().useGPSLocation(false);

                startLocationListening();


                String cacheStatusRecordFileName = esParams.getCacheStatusRecordFile();
                // Cache recording takes precedence over playback. Both names are used with
                // isEmpty, so they must not be null.
                if (!cacheStatusRecordFileName.isEmpty())
                    mEngine.getCacheLoggingManager().startLogging(cacheStatusRecordFileName);
                else {
                    String cacheStatusReplayFileName = esParams.getCacheStatusReplayFile();
                    if (!cacheStatusReplayFileName.isEmpty())
                        mEngine.getCacheLoggingManager().startLogPlayback(cacheStatusReplayFileName);
                }

                if (cloudMadeConfig != null) {
					// Any previously registered CloudMade resources are destroyed before a new
					// InitCloudMadeTask starts on its own thread.
					CloudMadeResources cloudmade = SingletonObjectRegistry.getInstance().getObject(CloudMadeResources.class);
					if (cloudmade != null) {
						SingletonObjectRegistry.getInstance().unregisterObject(CloudMadeResources.class);
						cloudmade.destroy();
					}
                    final InitCloudMadeTask cloudMadeTask = new InitCloudMadeTask( new ContextWrapper(context), theEngineManager, esParams.isWeatherMapSupported());
                    final Thread cloudmadeThread = new Thread(cloudMadeTask, "InitCloudMade");
                    cloudmadeThread.start();
                }
                theEngineManager.initDataStore(
                        context,
                        esParams.getDataStoreDefaultNameBuilder()
                        );

                theEngineManager.writeOutMapInfo(esParams.getEngineFilesPath()+"/MapInfo.xml");

                // Guarded by the same lock as destroy, so a destroy call sees either false and
                // defers, or true and shuts down immediately.
                synchronized (this) {
                    mIsConstructed = true;
                }
            }
            catch (Exception e) {
                Logger.e(LOG_TAG, "Failed to create engine", e);
                mEngine = null;
                engineNeedsToBeDestroyed = true;
            }
            finally {
                boolean engineCreationInterrupted = false;
                // A destroy requested during construction turns a successful build into a
                // teardown. Example: onDestroy runs while initDataStore is still working, so
                // destroy sees mIsConstructed false and sets the flag. Construction then finishes,
                // and here the flag is read and reset, mEngine is set to null, and the teardown is
                // scheduled.
                if ((mEngine != null) && mDestructOnConstructed.getAndSet(false)) {
                    Logger.e(LOG_TAG, "Failed to create engine - Engine requested to be destroyed immediately upon creation");
                    mEngine = null;
                    engineNeedsToBeDestroyed = true;
                    engineCreationInterrupted = true;
                }
                // The manager is notified on every path (success, failure or interruption) before
                // any teardown is posted.
                theEngineManager.notifyInitComplete(esParams.getContext(), engineCreationInterrupted);
                if (engineNeedsToBeDestroyed) {
                    // Teardown is posted to the main looper instead of running on the creation
                    // thread. Whether location was connected is copied into a final local for the
                    // runnable.
                    Handler uiHandler = new Handler(getApplication().getMainLooper());
                    final boolean disconnectLocation = locationServiceConnected;
                    // Schedule shutdown away from the current context
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopLocationListening();
                            // The location service is disconnected only if connectToService
                            // succeeded before the failure.
                            if (disconnectLocation) {
                                WrappedLocationManager.getSharedInstance().disconnectFromService(getApplicationContext());
                            }
                            EngineManager.clearEngineManager();
                            shutdownEngineManager();
                            stopSelf();
                        }
                    });
                }
            }
		}

		/**
		 * Relies on EngineServiceParameters having already been checked for null in doCreate on
		 * the creation path.
		 */
		synchronized void startLocationListening() {
			try {
				final EngineManager theEngineManager = mEngineManager.get();
				if (theEngineManager != null) {
					EngineServiceParameters esParams = EngineServiceParameters.getInstance();

					theEngineManager.startLocationListener(esParams.createLastGPSFixManager());
				}
			} catch (EngineException ee) {
				Logger.e(LOG_TAG, "Engine not initialised properly", ee);
			}
		}

		synchronized void stopLocationListening() {
			try {
				final EngineManager theEngineManager = mEngineManager.get();
				if (theEngineManager != null) {
					theEngineManager.stopLocationListener();
				}
			} catch (EngineException ee) {
				Logger.e(LOG_TAG, "Engine not initialised properly", ee);
			}
		}



		/**
		 * Called from onDestroy. If construction has finished it shuts down now; otherwise it
		 * hands the shutdown to the creation thread through mDestructOnConstructed.
		 */
		synchronized void destroy() {
			if (mIsConstructed) {
				stopLocationListening();
				Context context = getApplicationContext();
				WrappedLocationManager.getSharedInstance().disconnectFromService(context);
				shutdownEngineManager();
			}
			else {
				mDestructOnConstructed.set(true);
			}

		}

        /**
         * Shared by the failure paths and destroy. It does nothing once the weakly held manager is
         * gone.
         */
        synchronized void shutdownEngineManager() {
            try {
                final EngineManager theEngineManager = mEngineManager.get();
                if (theEngineManager != null) {
                    theEngineManager.notifyShutdown();
                }
            } catch (EngineException ee) {
                Logger.e(LOG_TAG, "Engine not initialised properly", ee);
            }
        }
    } // end ConcreteImplementation

}
