/*
 * Keeps a route calculation handler alive across activity recreation through an object saver, and
 * drives the route option buttons, the progress spinner and the Go button from its callbacks. The
 * handler talks back through a static nested view adapter that holds the activity only by weak
 * reference and acts only while the activity is resumed. onCreate registers the handler saver
 * before calling super.onCreate and reads the handler right after it. onEngineReady then attaches
 * the engine and adapter, inflates the option buttons and applies car or pedestrian mode, which
 * selects a preset, saves it to shared preferences and restarts any existing route. While resumed,
 * cache download progress of each visible preset is polled on the main looper every 150 ms, and
 * each stored result is retained and later released.
 */
package com.melvera.SmartGPS.SplitMap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.BaseDialogFragment;
import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.RouteCalcNotification;
import com.melvera.SmartGPS.RouteCalcNotification.RouteCalcNotificationSource;
import com.melvera.SmartGPS.RouteCalcNotification.RouteCalcNotificationType;
import com.melvera.SmartGPS.Widget.RoutingOptionProgressBar;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing.CalcError;
import com.quanotra.EML.Navigation.Routing.CalcWarning;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.RouteCalcHandler.RouteOptType;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Common functionality for activities that can calculate routes and require
 * split screen.
 */
public abstract class RoutingSplitMapActivity extends BaseSplitMapActivity {

	/**
	 * Tag used by the nested adapter's log messages as well as this class.
	 */
	private static final String LOG_TAG = "RoutingSplitMapActivity";

	/**
	 * Adapter handed to the route handler; it is either new or taken back from the handler, so it
	 * can outlive one instance of this activity.
	 */
	private RouteCalcView mRouteCalcView;
	/**
	 * Set by the object saver callback and retained there; released and nulled in onDestroy.
	 */
	private RouteCalcHandler mRouteCalcHandler;
	private View mGoButton;
	private ProgressBar mRouteCalculationSpinner;
	/**
	 * Assigned at the very start of onCreate, because getSavedRouteOption reads it before
	 * super.onCreate runs.
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * Null until createViewRouteOptions runs from onEngineReady, so switchToRouteOpt and
	 * setRouteCalcProgress work only after the engine is ready.
	 */
	protected RouteOptionsViewController mRouteOptionsViewController;
		
	/**
	 * Listener for clicks on route option keys
	 */
	 protected final OnClickListener mRouteOptionsOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.fastestBtn:
					maybeSwitchToRouteOpt(RouteOptType.Fastest);
					break;

				case R.id.shortestBtn:
					maybeSwitchToRouteOpt(RouteOptType.Shortest);
					break;

				case R.id.leastFreewayBtn:
					maybeSwitchToRouteOpt(RouteOptType.LeastFreeways);
					break;
			}
		}
	};
	/**
	 * Written by setPedestrianMode; decides whether Pedestrian or the last saved driving preset
	 * gets selected.
	 */
	public boolean mPedestrianMode = false;

	protected RoutingSplitMapActivity(final Set<RouteOptType> calculatedOptions, final Set<RouteOptType> shownOptions) {
	}
    
	
	
	/**
	 * Reads the preset name under the preference key given by a string resource, defaulting to the
	 * name of Fastest; valueOf throws on a name that is not an enum constant, so a stored "Foo"
	 * comes back as Fastest.
	 */
	private RouteCalcHandler.RouteOptType getSavedRouteOption(int sharedPreferencesStringId){
		String savedRouteOptionString = mPreferences.getString(getString(sharedPreferencesStringId), RouteCalcHandler.RouteOptType.Fastest.toString());
		RouteCalcHandler.RouteOptType retRouteOption;
		try{
			retRouteOption = RouteCalcHandler.RouteOptType.valueOf(savedRouteOptionString);
		}
		catch(final Exception e){
			retRouteOption = RouteCalcHandler.RouteOptType.Fastest;//use Fastest if the string is corrupted
			
		}
		return retRouteOption;
	}
	
	/**
	 * True only between onResume and onPause; the adapter checks it before any UI work, so
	 * callbacks that arrive while paused are dropped.
	 */
	private boolean mResumed = false;
	private boolean isActivityResumed()
	{
		return mResumed;
	}
	/**
	 * Shows the pedestrian background only in pedestrian mode and the three car backgrounds only
	 * in car mode; for example true makes pedestrianBg VISIBLE and fastestBg GONE. Ids not found
	 * in the layout are skipped.
	 */
	protected void showPedestrianViews(boolean pedestrianMode){
		final int allViews[] = new int[]{R.id.fastestBg, R.id.shortestBg, R.id.leastFreewayBg, R.id.pedestrianBg};
		for(final int id : allViews){
			View v = findViewById(id);
			if(v==null)continue;
			boolean pedestrianId = (id==R.id.pedestrianBg) ? true: false;
			v.setVisibility((pedestrianMode==pedestrianId) ? View.VISIBLE : View.GONE) ;
		}		
	}
	/**
	 * Switches map matching, narrows the presets calculated and shown to the pedestrian or car
	 * set, toggles the backgrounds, then selects a preset and restarts routes. It uses the option
	 * controller through switchToRouteOpt, so it must run after createViewRouteOptions has built
	 * it.
	 */
	protected void setPedestrianMode(boolean enabled){
		final LocationProvider locationProvider = getMainApp().getEngine().getLocationProvider();
		if(enabled){
			locationProvider.setMapMatchingMode(LocationProvider.MapMatchingMode.MAPMATCHINGMODE_PEDESTRIAN);
			mRouteCalcView.mCalculatedOptions = RouteOptType.noActive(RouteOptType.ped());
			mRouteCalcView.mShownOptions = RouteOptType.noActive(RouteOptType.ped());
			showPedestrianViews(true);
		}else{
			locationProvider.setMapMatchingMode(LocationProvider.MapMatchingMode.MAPMATCHINGMODE_VEHICLE);
			mRouteCalcView.mCalculatedOptions = RouteOptType.noActive(RouteOptType.car());
			mRouteCalcView.mShownOptions = RouteOptType.noActive(RouteOptType.car());
			showPedestrianViews(false);
		}
		mPedestrianMode = enabled;
		// Car mode reads the separate last-driving key rather than the general one, so leaving
		// pedestrian mode returns to, say, Shortest instead of Pedestrian.
		final RouteOptType routeOptType = mPedestrianMode ? RouteOptType.Pedestrian : getSavedRouteOption(R.string.PREF_KEY_NAVIGATION_LAST_DRIVING_ROUTE_OPTION);
		this.switchToRouteOpt(routeOptType);
	    //restart any existing route
        final RouteDirector routeDirector = mRouteCalcHandler.getRouteDirector();
        if (routeDirector != null) {
            final List<Location> tempDestinations = routeDirector.getDestinations(true);
            // routeDirector.getDestinations doesn't retain its instances, so they are
            // retained in a SmartList for as long as they are used here
            final SmartList<Location> destinations = new SmartList<Location>();
            destinations.addAllNonRetained( tempDestinations);
            // The finally block releases the SmartList even if the restart throws.
            try{
            	// An empty destination list means there is no route to restart.
            	if (destinations != null && !destinations.isEmpty()) {
            		mRouteCalcHandler.restartRoutesIfRequired(destinations, mPreferences);
            	}
            }finally{
            	destinations.release();
            }
        }
		
	}
	protected boolean isPedestrianMode(){
		return mPedestrianMode;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		RouteOptType savedRouteOption = getSavedRouteOption(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION);

		// Copied to a final local so the anonymous saver client can capture it.
		final RouteOptType finalSavedRouteOption = savedRouteOption;
		// Under the key "mRouteCalcHandler", the fallback builds a handler with the saved preset
		// and all presets; whichever handler is determined gets one retain, balanced by the
		// release in onDestroy.
		addObjectSaver("mRouteCalcHandler", new ObjectSaver.Client<RouteCalcHandler>() {
			@Override
			public RouteCalcHandler provideFallbackObject() {
				return new RouteCalcHandler(finalSavedRouteOption, false, RouteOptType.all());
			}

			@Override
			public void onObjectDetermined(final RouteCalcHandler object) {
				mRouteCalcHandler = object;
				mRouteCalcHandler.retain();
			}
		});
		
		super.onCreate(savedInstanceState);
		
		// Configure route calculation view
        if (mRouteCalcHandler == null || mRouteCalcHandler.getRouteCalcView() == null) {
            // Create new route calculation view
            mRouteCalcView = new RouteCalcView(this);
            // A fresh adapter calculates every car preset but shows them through noActive.
            mRouteCalcView.mCalculatedOptions = RouteOptType.car();
            mRouteCalcView.mShownOptions = RouteOptType.noActive(RouteOptType.car());
        } else {
            // Reuse route calculation view
            mRouteCalcView = (RouteCalcView)mRouteCalcHandler.getRouteCalcView();
            mRouteCalcView.setActivity(this);
            // Notify cache download progress for existing routes
            for (final RouteOptType routeOpt : RouteOptType.all()) {
                mRouteCalcView.mCacheDownloadProgressUpdater.setRouteResult(
                    routeOpt, mRouteCalcHandler.getResult(routeOpt));
            }
        }

        // Visibility of this spinner is managed by onRouteCalculationUpdated.
        mRouteCalculationSpinner = (ProgressBar) findViewById(R.id.mapProgressBar);

		// The Go action itself is left to the subclass through onGoClicked.
		mGoButton = findViewById(R.id.goButton);
		mGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoClicked();
			}
		});

	}

	/**
	 * @param initialRouteOption The initial route option to select in the route options view.
	 */
	private final void createViewRouteOptions(final RouteOptType initialRouteOption) {

		// A ViewStub leaves the hierarchy once inflated, so this lookup and inflate can succeed
		// only once per activity instance.
		ViewGroup routeOptions = getRouteOptions();

		// The pedestrian key gets no click listener here.
		final int[] viewIDs = {R.id.shortestBtn, R.id.fastestBtn, R.id.leastFreewayBtn};
		for (final int viewID : viewIDs) {
			routeOptions.findViewById(viewID).setOnClickListener(mRouteOptionsOnClickListener);
		}
		// The controller maps each preset to its button by ordinal.
		mRouteOptionsViewController = new RouteOptionsViewController(routeOptions);

		// Highlight active route key
		final RouteCalcHandler rch = getRouteCalcHandler();
		// The current handler preset is highlighted first; setPedestrianMode then switches to
		// Pedestrian or the saved driving preset, highlighting and saving again.
		mRouteOptionsViewController.setHighlightedRouteOptButton(rch.getCurrentOpt());
		setPedestrianMode(initialRouteOption == RouteOptType.Pedestrian);
	}

	private ViewGroup getRouteOptions() {
		ViewStub routeOptionsStub = (ViewStub) findViewById(R.id.routeOptionsStub);
		ViewGroup routeOptions = (ViewGroup) routeOptionsStub.inflate().findViewById(R.id.routeOptions);
		return routeOptions;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag must be set before start(), which clears all stored results instead of polling
		// when the activity is not resumed.
		mResumed = true;
		mRouteCalcView.getCacheDownloadProgressUpdater().start();
	}

	@Override
	protected void onPause() {
		// Once false, the next progress poll releases the stored results instead of posting itself
		// again.
		mResumed = false;
		super.onPause();
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();
		// Must come before createViewRouteOptions, since switching presets and restarting routes
		// both go through the handler.
		mRouteCalcHandler.setEngineAndView(EngineManager.getEngineManager().getEngine(), mRouteCalcView);

		// With a MySpin connection Fastest is used whatever was saved; otherwise the saved general
		// preset, and a saved Pedestrian turns on pedestrian mode.
		RouteOptType routeType = RouteOptType.Fastest;

		if(!MySpinServerSDK.sharedInstance().isConnected()) {
			routeType = getSavedRouteOption(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION);
		}

		createViewRouteOptions(routeType);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		mRouteCalcHandler.clear();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {

		// Releases the results retained by the progress updater before the handler itself is
		// released.
		mRouteCalcView.mCacheDownloadProgressUpdater.clearRouteResults();

		if (mRouteCalcHandler != null) {
			mRouteCalcHandler.release();
			mRouteCalcHandler = null;
		}

		super.onDestroy();
	}

	protected final RouteCalcHandler getRouteCalcHandler() {
		return mRouteCalcHandler;
	}

	/**
	 * @return true if any pending messages were found
	 */
	protected final boolean showPendingMessages() {

		// Turns each pending message intent into a dialog until getPendingMessageIntent returns
		// null; an intent counts as found even when no dialog could be built for it.
		boolean found = false;

		if (mRouteCalcHandler != null) {

			Intent intent = mRouteCalcHandler.getPendingMessageIntent(this);
			while (intent != null) {

				found = true;
				BaseDialogFragment dialog = RouteCalcNotification.createDialog(this, intent.getExtras());
				if (dialog != null) {
					dialog.show(getSupportFragmentManager(), null);
					// A shown dialog is answered at once with the continue result.
					mRouteCalcHandler.handleWarningResult(RouteCalcHandler.RESULT_NOTIFICATION_CONTINUE, intent);
				}

				intent = mRouteCalcHandler.getPendingMessageIntent(this);
			}
		}

		return found;
	}

	protected final void setGoButtonEnabled(final boolean enabled) {
		// Null before onCreate has looked up the button.
		if (mGoButton != null) {
			mGoButton.setEnabled(enabled);
		}
	}

	private final void maybeSwitchToRouteOpt(final RouteOptType opt) {

		final RouteCalcHandler rch = getRouteCalcHandler();
		// Reselecting the current preset is skipped, so preferences, dialogs and the spinner are
		// not redone.
		if (rch.getCurrentOpt() != opt) {

			// Switch preset (will highlight selected key)
			switchToRouteOpt(opt);
		}
	}
	/**
	 * Sets the handler's preset, highlights it and saves it: the general key always, the
	 * last-driving key only for car presets, so selecting Pedestrian updates only the general key.
	 * commit writes synchronously before pending messages and the spinner are refreshed.
	 */
	protected final void switchToRouteOpt(final RouteOptType opt) {

		final RouteCalcHandler rch = getRouteCalcHandler();
		rch.setRouteOpt(opt);
		mRouteOptionsViewController.setHighlightedRouteOptButton(opt);
		final Editor editablePreferences = mPreferences.edit();
		if(RouteOptType.noActive(RouteOptType.car()).contains(opt)){
			editablePreferences.putString(this.getString(R.string.PREF_KEY_NAVIGATION_LAST_DRIVING_ROUTE_OPTION), opt.toString());
		}
		editablePreferences.putString(this.getString(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION), opt.toString());
		editablePreferences.commit();
		// Show errors and warnings for the new selected route preset.
		showPendingMessages();
		// Show spinner, if calculating the new selected route preset.
		onRouteCalculationUpdated();
	}
	/**
	 * @param opt Route option used as key
	 * @param progress Progress for key [0..1]
	 */
	protected final void setRouteCalcProgress(final RouteOptType opt, final float progress) {
		// Called by the progress poller with values from 0 to 1.
		mRouteOptionsViewController.setProgressRouteOptButton(opt, progress);
	}

	/**
	 * Called when new route calculation progress information is available
	 */
	protected void onRouteCalculationUpdated() {

		final RouteCalcHandler rch = getRouteCalcHandler();
		// The spinner hides when there is no handler, the current preset has an error, or it is
		// not calculating. Map routes refresh only when calculation has stopped, so an erroring
		// preset that is still calculating hides the spinner without refreshing the map.
		if (rch == null || rch.doesCurrentHaveError() || !rch.isCurrentCalculatingPath()) {
			mRouteCalculationSpinner.setVisibility(View.GONE);

			if (rch != null && !rch.isCurrentCalculatingPath()) {
				// Update map routes once route calculation is done
				rch.updateMapRoutes();
			}

		} else {
			mRouteCalculationSpinner.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Invoked by the Go button listener set up in onCreate.
	 */
	public abstract void onGoClicked();

	/**
	 * Static and holding only a weak reference, so a handler kept across recreation does not pin
	 * an old activity.
	 */
	private static final class RouteCalcView implements RouteCalcHandler.IRouteCalcView {

		private WeakReference<RoutingSplitMapActivity> mActivity;
		/**
		 * Also returned as the rect presets.
		 */
		public EnumSet<RouteOptType> mCalculatedOptions = EnumSet.of(RouteOptType.Fastest);
		public EnumSet<RouteOptType> mShownOptions = EnumSet.of(RouteOptType.Fastest);
		final RouteCacheDownloadProgress mCacheDownloadProgressUpdater = new RouteCacheDownloadProgress();

		public RouteCalcView(final RoutingSplitMapActivity activity) {
			mActivity = new WeakReference<RoutingSplitMapActivity>(activity);
		}

		public void setActivity(final RoutingSplitMapActivity activity) {
			mActivity = new WeakReference<RoutingSplitMapActivity>(activity);
		}

		@Override
		public MapController getMapController() {
			final RoutingSplitMapActivity activity = mActivity.get();
			return activity == null ? null : activity.getMapController();
		}

		@Override
		public EnumSet<RouteOptType> getCalculatedPresets() {
			return mCalculatedOptions;
		}

		@Override
		public EnumSet<RouteOptType> getRectPresets() {
			return mCalculatedOptions;
		}

		@Override
		public EnumSet<RouteOptType> getVisiblePresets() {
			return mShownOptions;
		}

		@Override
		public void runOnUiThread(final Runnable action) {
			final RoutingSplitMapActivity activity = mActivity.get();
			if (activity != null && activity.isActivityResumed()) {
				activity.runOnUiThread(action);
			} else {
				Logger.w(LOG_TAG, "Activity not available, dropped runnable");
			}
		}

		@Override
		public void updateCurrentPreset() {
			final RoutingSplitMapActivity activity = mActivity.get();
			if (activity != null && activity.isActivityResumed()) {
				// Show errors and warnings for the current route preset
				activity.showPendingMessages();
				// Update texts and progress image for current route preset
				activity.onRouteCalculationUpdated();
			}
		}

		@Override
		public void updateBackgroundPreset() {
		// Not used
		}

		@Override
		public void notifyRouteCalcRectChange(final GeographicRect rect) {

			if (rect != null) {
				final RoutingSplitMapActivity activity = mActivity.get();
				if (activity != null && activity.getMapFragment() != null) {
					activity.getMapFragment().setDefaultCameraMode(CameraMode.SHOW, rect);
					activity.getMapFragment().resetCameraMode();
				}
			}
		}

		@Override
		public RouteUserPreferences getDefaultRoutePreferences(final SharedPreferences settings) {
			return GuidanceUtility.getRouteUserPreferences(settings, mActivity.get());
		}

		@Override
		public Intent getCalcErrorIntent(final Activity sourceActivity, final CalcError errorInfo) {

			final Intent retVal = new Intent();
			retVal.putExtra("RouteCalcActivity.ExtraInfo.RouteCalcNotificationType", RouteCalcNotificationType.ERROR);
			retVal.putExtra("RouteCalcActivity.ExtraInfo.NotificationSource", RouteCalcNotificationSource.ImpendingRoute);
			retVal.putExtra("RouteCalcActivity.ExtraInfo.RouteCalcInfo", errorInfo);

			return retVal;
		}


		@Override
		public Intent getCalcWarningIntent(final Activity sourceActivity, final CalcWarning warnInfo) {

			final Intent retVal = new Intent();
			retVal.putExtra("RouteCalcActivity.ExtraInfo.RouteCalcNotificationType", RouteCalcNotificationType.WARNING);
			retVal.putExtra("RouteCalcActivity.ExtraInfo.NotificationSource", RouteCalcNotificationSource.ImpendingRoute);
			retVal.putExtra("RouteCalcActivity.ExtraInfo.RouteCalcInfo", warnInfo);

			return retVal;
		}


		@Override
		public CalcWarning getCalcWarningFromIntent(final Intent data) {
			CalcWarning retVal = null;
			if (data.hasExtra("RouteCalcActivity.ExtraInfo.RouteCalcNotificationType")
				&& data.getSerializableExtra("RouteCalcActivity.ExtraInfo.RouteCalcNotificationType")
				== RouteCalcNotificationType.WARNING) {
				retVal = (CalcWarning) data.getSerializableExtra("RouteCalcActivity.ExtraInfo.RouteCalcInfo");
			}
			return retVal;
		}


		@Override
		public RouteCalcHandler.IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater() {
			return mCacheDownloadProgressUpdater;
		}

		/**
		 * Non-static inner class: uses the adapter's weak activity reference and its visible
		 * presets.
		 */
		class RouteCacheDownloadProgress implements RouteCalcHandler.IRouteCacheDownloadProgressUpdater {

			/**
			 * Each stored result holds one retain taken here, released when replaced or cleared.
			 */
			private HashMap<RouteOptType, RouteResult> mRouteResults = new HashMap<RouteOptType, RouteResult>();

			/**
			 * Bound to the main looper, so the poll runs on the UI thread.
			 */
			private final Handler mHandler = new Handler(Looper.getMainLooper());
			private static final int UPDATE_POST_DELAY = 150;

			/**
			 * Sets each stored preset's button progress and posts itself again after 150 ms while
			 * any result is below 1.0; with results at 0.4 and 1.0 both bars are set and it
			 * repeats. A gone or paused activity releases all results instead.
			 */
			private final Runnable mUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					// Check activity is alive first
					final RoutingSplitMapActivity activity = mActivity.get();
					if (activity != null && activity.isActivityResumed()) {
						boolean allCompleted = true;
						for (final Entry<RouteOptType, RouteResult> entry : mRouteResults.entrySet()) {
							final RouteResult routeResult = entry.getValue();
							if (routeResult != null) {
								final double downloadProgress = routeResult.getDownloadProgress();
									if (Double.compare(downloadProgress, 1.0) < 0) {
										allCompleted = allCompleted && false;
									}
									activity.setRouteCalcProgress(entry.getKey(), (float)downloadProgress);
							}
						}
						if (!allCompleted) {
							mHandler.postDelayed(this, UPDATE_POST_DELAY);
						}
					} else {
						clearRouteResults();
					}
				}
			};

			@Override
			public void setRouteResult(final RouteOptType routeOpt, final RouteResult routeResult) {

				// Stop all timers
				mHandler.removeCallbacksAndMessages(null);

				// Show cache download progress for visible routes only
				if (getVisiblePresets().contains(routeOpt)) {

					// Don't modify reference counters if route result does not actually change
					final RouteResult routeResultOld = mRouteResults.get(routeOpt);
					if (routeResultOld != routeResult) {

						if (routeResultOld != null) {
							routeResultOld.release();
							mRouteResults.remove(routeOpt);
						}

						if (routeResult != null) {
							Logger.i(LOG_TAG, "Setting route result " + routeResult + " for preset: " + routeOpt);
							mRouteResults.put(routeOpt, routeResult);
							routeResult.retain();
						}
					}
				}
			}

			@Override
			public void start() {

				// Stop all timers
				mHandler.removeCallbacksAndMessages(null);

				final RoutingSplitMapActivity activity = mActivity.get();
				if (activity != null && activity.isActivityResumed()) {
					mHandler.post(mUpdateRunnable);
				} else {
					clearRouteResults();
				}
			}

			private void clearRouteResults() {
				// Releases every stored result and empties the map.
				for (final RouteOptType routeOpt : mRouteResults.keySet()) {
					final RouteResult routeResult = mRouteResults.get(routeOpt);
					if (routeResult != null) {
						Logger.i(LOG_TAG, "Clearing route result " + routeResult + " for preset: " + routeOpt);
						routeResult.release();
					}
				}
				mRouteResults.clear();
			}
		}

	}

	/**
	 * Manages the highlight state and progress of the route option buttons.
	 */
	protected static class RouteOptionsViewController {

		/**
		 * Pairs a progress key with an optional background; a background id of 0 leaves it null,
		 * making highlighting a no-op, as for Pedestrian.
		 */
		private static class ButtonDef {

			private final RoutingOptionProgressBar mKey;
			private final FrameLayout mBackground;

			ButtonDef(final ViewGroup optionsView, final int keyId, final int backgroundId) {

				// Find sub-views
				mKey = (RoutingOptionProgressBar) optionsView.findViewById(keyId);
				if (backgroundId != 0) {
					mBackground = (FrameLayout) optionsView.findViewById(backgroundId);
				} else {
					mBackground = null;
				}
			}

			void setHighlighted(final boolean highlighted) {
				if (mBackground != null) {
					mBackground.setSelected(highlighted);
				}
			}

			void setProgress(final float progress) {
				mKey.setProgress(progress);
			}
		}

		/**
		 * Indexed by preset ordinal; slots for presets without a button stay null.
		 */
		final ButtonDef[] mButtons;

		public RouteOptionsViewController(final ViewGroup routeOptions) {
			// Sized to every enum value so any preset ordinal is a valid index.
			this.mButtons = new ButtonDef[RouteOptType.values().length];

			// Find sub-views
			this.mButtons[RouteOptType.Fastest.ordinal()] = new ButtonDef(routeOptions, R.id.fastestKey, R.id.fastestBg);
			this.mButtons[RouteOptType.Shortest.ordinal()] = new ButtonDef(routeOptions, R.id.shortestKey, R.id.shortestBg);
			this.mButtons[RouteOptType.LeastFreeways.ordinal()] = new ButtonDef(routeOptions, R.id.leastFreewayKey, R.id.leastFreewayBg);
			this.mButtons[RouteOptType.Pedestrian.ordinal()] = new ButtonDef(routeOptions, R.id.pedestrianKey, 0);
		}

		/**
		 * Selects only the button whose ordinal matches and deselects the rest, skipping null
		 * slots.
		 */
		public final void setHighlightedRouteOptButton(final RouteOptType button) {

			final int selectedOrdinal = button.ordinal();
			for (int i = 0; i < mButtons.length; ++i) {
				final ButtonDef b = mButtons[i];
				if (b != null) {
					b.setHighlighted(selectedOrdinal == i);
				}
			}
		}

		public final void setProgressRouteOptButton(final RouteOptType button, final float progress) {
			// Indexes by ordinal directly, without the null check used when highlighting.
			final ButtonDef b = mButtons[button.ordinal()];
			b.setProgress(progress);
		}
	}

}
