/*
 * Reacts to distributed route events from the engine: new shared routes, route updates, state
 * transitions and pending background events. A new shared route is first calculated by a
 * RouteDirector. When that calculation finishes, a task posted to the main thread either activates
 * the route or asks the user, depending on two share-route preferences, and then releases the
 * director and its listener. State changes pause guidance, may offer to resume it, and persist
 * whether the device participates, while the last seen state is shared with the update handler.
 * destroy releases the native adapter, after which getNativeAdapter returns null.
 */
package com.melvera.SmartGPS.DistributedRoute;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.NotificationBarIds;
import com.melvera.SmartGPS.R;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.DistributedRoute.IDistributedRouteListener;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

public class DistributedRouteListener implements IDistributedRouteListener {

    private static final String LOG_TAG = DistributedRouteListener.class.getSimpleName();

    private MainApplication mApplication;

    private ActiveGuidanceManager mGuidance;
    
    /*
     * Keep the last know state of the distributed route manager. 
     * This attribute is used to compare between distributed route state transitions.
     */
    private DistributedRouteState mLastState = DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING;
    
    /*
     * Queue for calculating the routes for the new waypoints sent from the DRM
     */
    private RouteDirector mRouteDirector = null;
    
    /**
     * Listener of the calculation held in mRouteDirector; it is created and discarded together
     * with the director and compared by identity so that only the newest calculation runs its
     * task.
     */
    private DoOnRouteCalculated mRouteDirectorListener = null;

	/**
	 * Bridge to the native side, created in the constructor and set to null by destroy.
	 */
	private IDistributedRouteListener.NativeAdapter mNativeAdapter;
	
    private final NotificationManager mNotificationManager;
	
    /**
     * Constructor
     * @param application Application that is tight with this listener
     * @param guidance Instances of the guidance subsystem
     */
    public DistributedRouteListener(Application application, ActiveGuidanceManager guidance) {
        // Both arguments are required; the application is also cast to MainApplication, so any
        // other Application subclass fails with a ClassCastException.
        if (application == null || guidance == null) {
            throw new IllegalArgumentException("Required context to interact with GUI");
        } else {
            mApplication = (MainApplication) application;
            mGuidance = guidance;
            mNativeAdapter = new IDistributedRouteListener.NativeAdapter(this);
            mNotificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }
    
    public void destroy() {
    	mNativeAdapter.destroy();
    	mNativeAdapter = null;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onNewPersistentSharedRoute(final PersistentSharedRoute persistentSharedRoute) {
        // Runs on the main thread once the route calculation finishes. With sharing and
        // auto-accept both on, the route is activated at once; with sharing on and auto-accept
        // off, a dialog lets the user decide; with sharing off nothing is shown. In every branch
        // the director and its listener are then released and cleared, so the next shared route
        // starts from an empty state.
        Runnable newPersistentSharedRouteTask = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
				
				Boolean autoAcceptEnabled = prefs.getBoolean(mApplication.getString(R.string.PREF_KEY_SHARE_ROUTE_AUTO_ACCEPT), false);
				Boolean shareRoutesEnabled = prefs.getBoolean(mApplication.getString(R.string.PREF_KEY_SHARE_ROUTE), false);
		        
				if (shareRoutesEnabled && autoAcceptEnabled) {
					processNewSharedRoute(mApplication, mRouteDirector);
				} else if (shareRoutesEnabled && !autoAcceptEnabled) {
					DistributedRouteActivity.startOnNewSharedRouteReceivedDialog(mApplication, mRouteDirector);
				} 
				
		        mRouteDirector.release();
		        mRouteDirector = null;
		        mRouteDirectorListener.destroy();
		        mRouteDirectorListener = null;
			}
        };
        
        // Any calculation still running for an earlier shared route is cancelled there before this
        // one starts.
        startCalculationAndDoTaskWhenFinished(persistentSharedRoute, newPersistentSharedRouteTask);
    }

    /** {@inheritDoc} */
    @Override
    public void onUpdatedPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute) {
        Logger.i(LOG_TAG, "onUpdatedPersistentSharedRoute: sequence = " + persistentSharedRoute.getSequenceNumber());
        DistributedRouteUtils.setActiveSharedRoute(mApplication.getEngine(), mApplication.getDistributedRouteManager(), 
        		GuidanceUtility.getRouteUserPreferences(PreferenceManager.getDefaultSharedPreferences(mApplication), mApplication), persistentSharedRoute);
        // mLastState is the state from the latest onStateChange call, so an update arriving while
        // the route is inactive leaves guidance paused.
        if (mLastState==DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE) {
            // Keep guidance paused while the shared route is inactive.
            mGuidance.pause();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStateChange(DistributedRouteState state) {
        Logger.d(LOG_TAG, "onStateChange: from state " + mLastState + " to state " + state);
        boolean isActive = false;
        // mLastState still holds the previous state here, so the ACTIVE case can detect an
        // INACTIVE to ACTIVE transition; it is overwritten only at the end of the method.
        switch (state) {
        case DISTRIBUTED_ROUTE_STATE_INACTIVE:
            mGuidance.pause();
            break;
        case DISTRIBUTED_ROUTE_STATE_ACTIVE:
            if (mLastState == DistributedRouteState.DISTRIBUTED_ROUTE_STATE_INACTIVE) {
                if (mGuidance.getState() == ActiveGuidanceManager.State.STATE_PAUSED ||
                    mGuidance.getState() == ActiveGuidanceManager.State.STATE_CALCULATING) {
                    // Guidance is paused or calculating. Ask the user whether
                    // to resume navigation on the shared route.
                	DistributedRouteActivity.startOnResumeRouteNavigationDialog(mApplication);
				} else {
				    Logger.d(LOG_TAG, "Shared route already active on the device. Ignoring status change.");
				}
			}
            break;
        default: break;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        
                
		// Every state except NOT_PARTICIPATING counts as participating, so INACTIVE also stores
		// true; apply writes the preference asynchronously.
		isActive = state != DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING;
		prefs.edit().putBoolean(mApplication.getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), isActive).apply();
        
        mLastState = state;
    }

    @Override
    public void onPendingEventsWhileOnBackground() {
        // Notifies only when no myspin connection is reported. Tapping the notification opens
        // MainActivity with CLEAR_TOP, and using the DISTRIBUTED_ROUTE ordinal as a fixed id makes
        // repeated calls replace one notification instead of stacking them.
        if (!MySpinServerSDK.sharedInstance().isConnected()) {
            final Intent notificationIntent = new Intent(mApplication, MainActivity.class);
            notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(mApplication, 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(mApplication)
                .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                .setContentTitle(mApplication.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_TITLE))
                .setContentText(mApplication.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_DRM_PENDING_TEXT))
                .setContentIntent(pendingNotificationIntent)
                .setAutoCancel(true).build();
            mNotificationManager.notify(NotificationBarIds.DISTRIBUTED_ROUTE.ordinal(), notification);
		}
    }

	/**
	 * Waits for one route calculation and then runs its task; the start, progress, path and
	 * first-guidance callbacks are ignored because only completion matters.
	 */
	private class DoOnRouteCalculated implements IRouteDirectorListener {
		
		private IRouteDirectorListener.NativeAdapter mNativeListener = new IRouteDirectorListener.NativeAdapter(this);
		
		private Runnable mTask;
		
		/**
		 * Construct an instance to do the specified task when the route calculation has finished
		 * @param taskToDo to do when the route calculation has completed
		 */
		public DoOnRouteCalculated(Runnable taskToDo) {
			mTask = taskToDo;
		}
		
		@Override
		public void onRouteCalcStart(Routing.CalcType calcType, short routeId) {
			/* Nothing necessary */
		}
		
		@Override
		public void onRouteCalcProgress(Routing.CalcType calcType, short routeId, short pct) {
			/* Nothing necessary */
		}
		
		@Override
		public void onPathReady(Routing.CalcType calcType, short routeId) {
			/* Nothing necessary */
		}
		
		@Override
		public void onFirstGuidanceReady(Routing.CalcType calcType, short routeId) {
			/* Nothing necessary */
		}
		
		@Override
		public void onRouteCalcFinished(Routing.CalcType calcType, short routeId) {
			// Posting to the main looper runs the task on the UI thread, where it starts
			// activities and changes the outer fields, whatever thread delivered this callback.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only the listener of the current calculation may run its task.
					if (mRouteDirectorListener == DoOnRouteCalculated.this) {
						mTask.run();
					}
				}
			});
		}

		@Override
		public IRouteDirectorListener.NativeAdapter getNativeAdapter() {
			return mNativeListener;
		}
		
		/**
		 * Releases the native listener; the owner calls this right after releasing the director it
		 * belonged to.
		 */
		public void destroy() {
			mNativeListener.destroy();
		}
	}
	
	@Override
	public IDistributedRouteListener.NativeAdapter getNativeAdapter() {
		return mNativeAdapter;
	}
	
	/**
	 * Utility function to know (synchronously) if a route has finished. BEWARE,
	 * This is a blocking function and may take to long to compute in the life-cycle
	 * methods of the activities.
	 * 
	 * @param route to check for being finished.
	 * @return true if the route has all waypoints marked as complete
	 */
	public static boolean isRouteFinished(PersistentSharedRoute route) {
		// Blocks while the waypoints are fetched. The route counts as finished once the completed
		// count reaches the waypoint count: 3 waypoints with 3 completed gives true, and with 2
		// completed gives false. An empty list counts as finished at once. The finally block
		// releases every Location even if the comparison throws.
		List<Location> waypoints = route.getWaypoints();
		try {
        	return waypoints.size() <= route.getCompletedWaypoints();
		} finally {
			for (Location l: waypoints) {
				l.release();
			}
		}
	}

	/**
	 * Makes the calculated route the active guidance, brings MainActivity to the front and then
	 * tells the distributed route manager that this device participates.
	 */
	public static void processNewSharedRoute(final MainApplication app, RouteDirector calculatedRoute) {
	    Engine engine = app.getEngine();
        engine.getActiveGuidanceManager().setActive(calculatedRoute);
        
        // Bring up the main screen
        Intent intent = new Intent(app, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        
        app.getDistributedRouteManager().participate(true);
        
	}
	
    /**
     * Builds a one-element preference list carrying the shared route's preset and hands the
     * waypoints to a new RouteDirector whose listener runs task on completion. If a director
     * already exists, its calculations are cancelled and it and its listener are released first,
     * so a stale result cannot trigger a task. Without an engine nothing is calculated and task
     * never runs. The waypoint Locations are released in finally in all cases, after
     * createRouteDirector has received them.
     */
    private void startCalculationAndDoTaskWhenFinished(PersistentSharedRoute persistentSharedRoute, Runnable task) {
        Engine engine = EngineManager.getEngineManager().getEngine();

        RouteUserPreferences preferences = GuidanceUtility.getRouteUserPreferences(PreferenceManager.getDefaultSharedPreferences(mApplication), mApplication);            
        List<Location> destinations = persistentSharedRoute.getWaypoints();
        try {
            // Prepare request
            RouteUserPreferencesVector listOfPreferences = new RouteUserPreferencesVector();
            listOfPreferences.add(preferences);
            preferences.mPreset = persistentSharedRoute.getPreset();
            
            // Create new queue for the calculations
            if (mRouteDirector!=null) {
            	mRouteDirector.cancelAllCalculations();
            	mRouteDirector.release();
            	mRouteDirector = null;
            	mRouteDirectorListener.destroy();
            	mRouteDirectorListener = null;
            }
            if (engine!=null) {
            	mRouteDirectorListener = new DoOnRouteCalculated(task);
            	mRouteDirector = engine.createRouteDirector(
                    destinations, 
                    listOfPreferences,
                    (short) 0,
                    mRouteDirectorListener);
            } else {
                Logger.e(LOG_TAG, "Engine not available... Ignoring shared route");
            }
        } finally {   
        	for (Location loc: destinations) {
        		loc.release();
        	}
        }
    }

}
