/*
 * Runs the app's main map screen. It sets up the map fragment, a sliding drawer that closes on map
 * clicks, and a control bar whose buttons start the search, my-places and settings flows. The
 * activity holds one engine reference from onCreate (or from onEngineReady if the first attempt
 * failed) until onDestroy, and keeps the active-guidance listener registered between onResume and
 * onPause. Navigation intents that GoogleNavigationIntentParser accepts are forwarded to
 * PlaceInfoActivity. On the first resume with a ready engine it shows the launch dialogs once:
 * either the GPS prompt, whose dismissal chains into the registration prompt, or the registration
 * prompt directly.
 */
package com.melvera.SmartGPS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.PlaceInfo.GoogleNavigationIntentParser;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Search.SearchActivity;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.ControlBar.Alignment;
import com.melvera.SmartGPS.Widget.SlidingDrawer;
import com.melvera.SmartGPS.Widget.SpeedLimitWidget;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.LocationProvider.MapMatchingMode;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.AudioManagerFocusHelper;

import java.util.ArrayList;

public class MainActivity extends BaseMapWithSquaresActivity {
	/**
	 * Bundle key under which mLaunchDialogsShown survives activity recreation; it is written in
	 * onSaveInstanceState and read back at the end of onCreate.
	 */
	private static final String SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN = "SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN";

	/**
	 * Intent action that makes MainActivity finish.
	 */
	public static final String ACTION_FINISH = "com.melvera.SmartGPS.MainActivity.Finish";

	/**
	 * Holds the state of the GPS dialog's "do not show again" checkbox. True suppresses the
	 * prompt, and a missing value reads as false, so the prompt is shown by default.
	 */
	private static final String PREFERENCE_KEY_SHOW_GPS_DISABLE_MESSAGE = "preference_gps_disable_message";
	/**
	 * {@link #onResume} might be called multiple times, so the launch dialogs are marked as shown by this field.
	 * It is saved/restored with the instance state so the dialogs are not shown again when the activity is recreated.
	 */
	private boolean mLaunchDialogsShown;

	private ControlBar mControlBar;

	private ActiveGuidanceListener mActiveGuidanceListener;

	/**
	 * True only once incrementEngineReferenceCount has succeeded for this instance, so onDestroy
	 * decrements only a reference this activity actually took.
	 */
	private boolean mEngineReferenceCountIncremented = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The AudioManager is stored in a static field and set only while it is still null, so
		// later instances of the activity reuse the first one.
		if (AudioManagerFocusHelper.am == null)
		{
			AudioManagerFocusHelper.am = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
		}

		// Clears the exiting flag that the ACTION_FINISH path and the close dialog set to true, so
		// a new launch does not start out marked as exiting.
		getMainApp().setExitingFlag(false);

		// Records whether the increment succeeded; if it returned false, onEngineReady retries it
		// and asserts success there.
		mEngineReferenceCountIncremented = getMainApp().incrementEngineReferenceCount();
		if (mCallOnEngineReady) {
			FlowHandler.openDefaultActivity(this);
		}

		setContentView(R.layout.activity_main);

		// The map fragment must be registered before the getMapFragment calls below, which
		// configure zoom buttons, click listeners and paddings.
		setMapFragment((MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment));

		getMapFragment().setAlignZoomButtons(11, 12);
		// Setup sliding drawer and map click listener to close it
		final SlidingDrawer slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer);
		slidingDrawer.setClosedRatio(0.0F);
		final OnClickListener slidingDrawerClosingListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener unregisters itself before closing, so further map clicks during the
				// close animation do not trigger it again. The drawer size listener reinstalls it
				// whenever the drawer settles open.
				getMapFragment().setOnClickListener(null); // avoid multiple calls
				if (!slidingDrawer.isFullyClosed()) {
					slidingDrawer.animateCloseDrawer();
				}
			}
		};
		// initial click listener removes once clicked
		getMapFragment().setOnClickListener(slidingDrawerClosingListener);
		// on drawer size changed listener updates the click listener as well and adjusts maps paddings
		slidingDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener() {
			@Override
			public void onDrawerSizeChanged(int offsetY, boolean fully, int height) {
				// Only settled positions change the map click listener: a drawer resting open gets
				// the closing listener, and a drawer resting closed gets none, so map clicks then
				// go to the map alone.
				if (fully) {
					if (offsetY != SlidingDrawer.OFFSET_CLOSED) {
						getMapFragment().setOnClickListener(slidingDrawerClosingListener);
					} else {
						getMapFragment().setOnClickListener(null);
					}
				}
				// In landscape, the settled drawer height becomes the first map padding argument;
				// for example, a drawer settling at height 300 gives setMapPaddings(300, 0, 0, 0).
				// In portrait, every size change resets all paddings to zero.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (fully) {
						getMapFragment().setMapPaddings(height, 0, 0, 0);
					}
				} else {
					getMapFragment().setMapPaddings(0, 0, 0, 0);
				}
			}
		});

		mControlBar = (ControlBar)findViewById(R.id.handle);
		mControlBar.addFakeTextInput(Alignment.LEFT, new OnClickListener() {
			@Override
			public void onClick(View view) {
				FlowHandler.startDestinationFlow(MainActivity.this, //
						new Intent(MainActivity.this, SearchActivity.class), //
						new Intent(MainActivity.this, PlaceInfoActivity.class), //
						PlaceInfoActivity.class.getCanonicalName());
			}
		});
		// In landscape the my-places button sits in the centre; in portrait it goes to the right
		// beside settings.
		Alignment myPlacesAlignment;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			myPlacesAlignment = Alignment.CENTRE;
		} else {
			myPlacesAlignment = Alignment.RIGHT;
		}
		mControlBar.addAction(R.drawable.adp_controlbar_myplaces_bton, myPlacesAlignment, new OnClickListener() {
			@Override
			public void onClick(View view) {
				FlowHandler.startDestinationFlow(MainActivity.this, //
						new Intent(MainActivity.this, MyPlacesActivity.class), //
						new Intent(MainActivity.this, PlaceInfoActivity.class), //
						PlaceInfoActivity.class.getCanonicalName());
			}
		});
		int settingsActionIndex = mControlBar.addAction(R.drawable.adp_controlbar_settings_bton, Alignment.RIGHT, new OnClickListener() {
			@Override
			public void onClick(View view) {
				FlowHandler.startActivityOnClick(MainActivity.this, new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
		// While connected through MySpin the settings button is made INVISIBLE rather than GONE,
		// so it keeps its place in the bar but cannot be seen.
		mControlBar.setVisibleAction(settingsActionIndex, MySpinServerSDK.sharedInstance().isConnected() ? View.INVISIBLE : View.VISIBLE);

		// Restores the shown flag so a recreated activity, for example after rotation, does not
		// repeat the launch dialogs.
		if (savedInstanceState != null) {
			mLaunchDialogsShown = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN);
		}
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		// Retries the reference increment when onCreate's attempt failed; at this point it is
		// asserted to succeed.
		if (!mEngineReferenceCountIncremented) {
			mEngineReferenceCountIncremented = getMainApp().incrementEngineReferenceCount();
			Assert.assertTrue(mEngineReferenceCountIncremented);
		}

		Intent intent = getIntent();

		// Handles a routing intent that arrived before the engine was ready; onNewIntent redirects
		// later ones itself.
		if (GoogleNavigationIntentParser.canParseIntent(intent)) {
			// Redirect to PlaceInfoActivity if we got a routing request to deal with while possibly waiting for the engine.
			redirectToPlaceInfo(intent);
		}

		// The listener is created only once the engine is ready, which is why onResume registers
		// it only under isEngineReady and onDestroy checks it for null.
		mActiveGuidanceListener = new ActiveGuidanceListener();

		// Under MySpin only the pedestrian mode is replaced, by vehicle mode; any other current
		// mode is left as it is.
		if (MySpinServerSDK.sharedInstance().isConnected()) {
			// under Myspin we do not allow any form of pedestrian map matching
			LocationProvider locationProvider = getMainApp().getEngine().getLocationProvider();
			if (locationProvider != null) {
				MapMatchingMode currentMode = locationProvider.getMapMatchingMode();
				if (currentMode == MapMatchingMode.MAPMATCHINGMODE_PEDESTRIAN) {
					locationProvider.setMapMatchingMode(MapMatchingMode.MAPMATCHINGMODE_VEHICLE);
				}
			}
		}
	}

	/**
	 * Only the action and data URI are copied to the PlaceInfoActivity intent; extras and flags of
	 * the incoming intent are not carried over.
	 */
	private void redirectToPlaceInfo(Intent intent) {
		final Intent newIntent = new Intent(this, PlaceInfoActivity.class);
		newIntent.setAction(intent.getAction());
		newIntent.setData(intent.getData());
		startActivity(newIntent);
	}

	/**
	 * Overrides from {@link android.app.Activity#onResume}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Registration here pairs with the removal in onPause, and both are guarded by
		// isEngineReady so the listener is never touched before it exists.
		if (isEngineReady()) {
			getEngine().getActiveGuidanceManager().addListener(mActiveGuidanceListener);
			// hide the loading view once the engine is ready
			View loadingView = findViewById(R.id.loading);
			if (loadingView != null) {
				if (loadingView.getVisibility() == View.VISIBLE) {
					loadingView.setVisibility(View.GONE);
				}
			}
		}

		// The flag is set before any dialog is shown, so later resumes, and a recreated activity
		// through the saved state, skip this block.
		if (isEngineReady() && !mLaunchDialogsShown) {
			mLaunchDialogsShown = true; // show once only...

			/*
			 * Ask to enable GPS if disabled. It has a "do not show again ..." checkbox
			 * We do not show this in projection mode.
			 */
			if (!MySpinServerSDK.sharedInstance().isConnected() //
					&& !Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER)
					&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_KEY_SHOW_GPS_DISABLE_MESSAGE, false)) {
				// dialog will in turn show the registration prompt
				new EnableLocationProviderDialog().show(getSupportFragmentManager(), null);
			} else {
				// if location provider dialog has been shown, the registration prompt will have been shown by its onDismiss listener
				showRegisterDialog();
			}
		}

		// The speed limit runnable is created on each resume and destroyed in onPause, so it runs
		// only while the activity is in the foreground.
		SpeedLimitWidget slw = (SpeedLimitWidget)findViewById(R.id.speedLimitIndicationWidget);
		createSpeedLimitWidgetRunnable(slw);
	}

	/**
	 * Overrides from {@link android.app.Activity#onPause}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		destroySpeedLimitWidgetRunnable();

		if (isEngineReady()) {
			getEngine().getActiveGuidanceManager().removeListener(mActiveGuidanceListener);

		}
	}

	@Override
	protected void onDestroy() {
		if (mActiveGuidanceListener != null) {
			mActiveGuidanceListener.destroy();
			mActiveGuidanceListener = null;
		}

		// When this release brings the count to zero, the activity is asserted to be finishing, so
		// the last engine reference is expected to drop only on a real finish and not on a
		// configuration change.
		if (mEngineReferenceCountIncremented) {
			if (getMainApp().decrementEngineReferenceCount() == 0) {
				Assert.assertTrue(isFinishing());
			}
		}

		// The base class is destroyed only after the listener and the engine reference have been
		// released.
		super.onDestroy();
	}

	/**
	 * Overrides from {@link android.app.Activity#onSaveInstanceState}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_INSTANCE_STATE_KEY_LAUNCH_DIALOGS_SHOWN, mLaunchDialogsShown);
	}

	/**
	 * Overrides from {@link android.app.Activity#onNewIntent}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Checks run in order: an exit request first, then a navigation intent, then the default
		// flow once the engine is ready.
		if (intent.getAction() != null && intent.getAction().equals(ACTION_FINISH)) {
			getMainApp().setExitingFlag(true);
			finish();
		} else if (GoogleNavigationIntentParser.canParseIntent(intent)) {
			redirectToPlaceInfo(intent);
		} else if (isEngineReady()) {
			FlowHandler.openDefaultActivity(this);
		} // else onEngineReady - will handle this (as it will redirect to PlaceInfo if the routing Intent comes before the engine is ready.)
	}

	@Override
	public void onBackPressed() {
		// If the current map camera mode is not the default - then there is no dialog showed when pressing back button
		if (getMapFragment().isDefaultCameraMode()) {
			new CloseApplicationDialog().show(getSupportFragmentManager(), null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Overrides from {@link BaseMapWithSquaresActivity#initRolodexViews}
	 */
	@Override
	protected void initRolodexViews(ArrayList<Rolodex> rolodexViews) {
		// The order of adding sets the order of the rolodex list that the base class receives;
		// each view is tagged with the name passed to setName.
		Rolodex rolodex1 = (Rolodex)findViewById(R.id.rolodex_yelp);
		rolodex1.setName("YELP_SEARCH");
		rolodexViews.add(rolodex1);

		Rolodex rolodex2 = (Rolodex)findViewById(R.id.rolodex_weather);
		rolodex2.setName("WEATHER");
		rolodexViews.add(rolodex2);

		Rolodex rolodex3 = (Rolodex)findViewById(R.id.rolodex_traffic);
		rolodex3.setName("AGGREGATED_ALERT");
		rolodexViews.add(rolodex3);

		Rolodex rolodex4 = (Rolodex)findViewById(R.id.rolodex_gas);
		rolodex4.setName("GAS_SEARCH");
		rolodexViews.add(rolodex4);
	}

	/**
	 * Returns the squares order for main activity
	 */
	@Override
	protected String getSquaresOrderString() {
		return getResources().getString(R.string.ID_DEFAULT_SQUARES_MAIN);
	}

	/**
	 * Overrides from {@link BaseMapWithSquaresActivity#setPurchaseNotificationViewVisibility}
	 */
	@Override
	protected void setPurchaseNotificationViewVisibility(boolean isVisible) {
		View purchaseNotificationView = findViewById(R.id.purchase_notification);
		if (purchaseNotificationView != null) {
			purchaseNotificationView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			// The empty click listener consumes clicks on the notification, so they do not fall
			// through to the map beneath it.
			if (isVisible) {
				// prevent the map from catching clicks
				purchaseNotificationView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		}
	}

	private void showRegisterDialog() {
		// prompt for registration only
		// 1. when the user is *not* registered yet
		// 2. when the prompt has not been shown before
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The prompt is skipped for registered users and once it has been shown, since the shown
		// flag is never cleared here.
		boolean shownRegisterDialog = prefs.getBoolean(getString(R.string.PREF_KEY_REGISTRATION_PROMPT_SHOWN), false);
		if (getMainApp().getStoreInstance().isRegistered() || shownRegisterDialog) {
			return;
		}
		// The flag is committed synchronously before the dialog is shown, so even if the dialog is
		// dismissed right away it will not reappear on a later launch.
		prefs.edit().putBoolean(getString(R.string.PREF_KEY_REGISTRATION_PROMPT_SHOWN), true).commit();

		new PromptRegisterDialog().show(getSupportFragmentManager(), null);
	}

	/**
	 * Implementation for IActiveGuidanceListener
	 */
	private class ActiveGuidanceListener implements IActiveGuidanceListener {
		/**
		 * Created lazily on first request with this listener as its argument, and released through
		 * destroy when the activity is destroyed.
		 */
		private NativeAdapter mNativeAdapter;

		@Override
		public NativeAdapter getNativeAdapter() {
			if (mNativeAdapter == null) {
				mNativeAdapter = new NativeAdapter(this);
			}
			return mNativeAdapter;
		}

		protected void destroy() {
			if (mNativeAdapter != null) {
				mNativeAdapter.destroy();
			}
		}

		/**
		 * Route calculation failures are ignored on this screen.
		 */
		@Override
		public void notifyCalculationFailure(RouteDirector director, Routing.CalcType calcType, Routing.CalcError error) {
			// in case of error, do nothing.
		}

		@Override
		public void onActiveRouteChange() {
			FlowHandler.openDefaultActivity(MainActivity.this);
		}
	}

	public static class EnableLocationProviderDialog extends BaseDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_NAVIGATION_ENABLE_GPS_TITLE);
			builder.setMessage(R.string.ID_NAVIGATION_ENABLE_GPS_MESSAGE);

			View content = View.inflate(getActivity(), R.layout.view_checkbox_showmessage, null);
			CheckBox cb = (CheckBox)content.findViewById(R.id.showmsgcheckbox);
			// Each toggle writes to the preference immediately, so unchecking the box stores false
			// and re-enables the prompt.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					prefs.putBoolean(PREFERENCE_KEY_SHOW_GPS_DISABLE_MESSAGE, isChecked);
					prefs.commit();
				}
			});
			builder.setView(content);

			builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
			// OK opens the system location settings and Cancel only closes the dialog; both paths
			// dismiss it and so reach onDismiss.
			builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			return builder.create();
		} // onCreateDialog

		@Override
		public void onDismiss(DialogInterface dialog) {
			// On dismissal the registration prompt follows. The null check covers a fragment that
			// is already detached from its activity.
			MainActivity activity = (MainActivity)getActivity();
			if (activity != null) {
				activity.showRegisterDialog();
			}
			super.onDismiss(dialog);
		}
	}

	public static class PromptRegisterDialog extends BaseDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_NAVIGATION_REGISTER_TITLE);
			builder.setMessage(R.string.ID_NAVIGATION_REGISTER_MESSAGE);
			builder.setNegativeButton(R.string.ID_NAVIGATION_REGISTER_LATER, null);
			builder.setPositiveButton(R.string.ID_NAVIGATION_REGISTER_REGISTER, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), SettingsActivity.class);
					// The registration header action is set on the SettingsActivity intent instead
					// of opening settings with no action.
					intent.setAction("com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_REGISTRATION");
					startActivity(intent);
				}
			});
			return builder.create();
		}
	}

	public static class CloseApplicationDialog extends BaseDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_NAVIGATION_EXIT_TITLE);
			builder.setMessage(R.string.ID_NAVIGATION_EXIT_MESSAGE);
			builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
			builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The exiting flag is set before finishing, matching the ACTION_FINISH path in
					// onNewIntent.
					MainActivity activity = (MainActivity)getActivity();
					activity.getMainApp().setExitingFlag(true);
					activity.finish();
				}
			});
			return builder.create();
		}
	}
}
