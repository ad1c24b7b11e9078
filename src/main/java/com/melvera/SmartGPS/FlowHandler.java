/*
 * Moves the user between screens and debounces activity starts. A destination flow stores a target
 * intent and a result key in the starting intent's extras, and startNextActivity copies both
 * forward to each following screen. Once a location is chosen, startDestinationActivity stores it
 * in the application's drop and passes the token either to that target screen or back to the
 * caller as a result. Every start other than openDefaultActivity goes through canStartActivity,
 * which lets through at most one start per 500 ms across all activities.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

public class FlowHandler {
	private final static long ACTIVITY_START_DELAY = 500;
	/**
	 * Uptime of the last permitted start, shared by all callers. It starts at 0, so the first call
	 * passes once uptime exceeds 500 ms.
	 */
	private static long mStartTime;

	private final static String EXTRA_DESTINATION_SCREEN = "BaseSearchActivity.DestIntent";
	private final static String EXTRA_DESTINATION_SCREEN_EXTRA_KEY = EXTRA_DESTINATION_SCREEN + ".ExtraKey";

	public static void startDestinationFlow(Activity srcActivity, Intent startActivityIntent, Intent destinationIntent, String destinationExtraKey, int requestCode) {
		startActivityForResultOnClick(srcActivity, startActivityIntent
				.putExtra(EXTRA_DESTINATION_SCREEN, destinationIntent)
				.putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY, destinationExtraKey), requestCode);
	}

	public static void startDestinationFlow(Activity srcActivity, Intent startActivityIntent, Intent destinationIntent, String destinationExtraKey) {
		startActivityOnClick(srcActivity, startActivityIntent
				.putExtra(EXTRA_DESTINATION_SCREEN, destinationIntent)
				.putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY, destinationExtraKey));
	}

	public static void startDestinationActivity(Activity srcActivity, Location location, int requestCode) {
		// The location is stored before branching, so both paths hand on the same token.
		long dropToken = ((MainApplication) srcActivity.getApplication()).getReferenceCountableDrop().store(location);

		Intent activityIntent = srcActivity.getIntent();
		Intent destinationIntent = null;

		// With no stored target, the token goes back to the caller under the stored key if there
		// is one, or else a plain RESULT_OK is set, and this screen finishes.
		if (activityIntent.getParcelableExtra(EXTRA_DESTINATION_SCREEN) == null) {
			if (activityIntent.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY) != null) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(activityIntent.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY), dropToken);
				srcActivity.setResult(Activity.RESULT_OK, resultIntent);
			} else {
				srcActivity.setResult(Activity.RESULT_OK);
			}
			srcActivity.finish();
		} else {
			// With a target, the token is added to that intent under the stored key, and this
			// screen stays open.
			destinationIntent = (Intent) activityIntent.getParcelableExtra(EXTRA_DESTINATION_SCREEN);
			destinationIntent.putExtra(activityIntent.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY), dropToken);
			startActivityForResultOnClick(srcActivity, destinationIntent, requestCode);
		}
	}

	public static void startNextActivity(Activity srcActivity, Intent destinationIntent, int requestCode) {
		destinationIntent.putExtra(EXTRA_DESTINATION_SCREEN, (Parcelable) srcActivity.getIntent().getParcelableExtra(EXTRA_DESTINATION_SCREEN));
		destinationIntent.putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY, srcActivity.getIntent().getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY));
		startActivityForResultOnClick(srcActivity, destinationIntent, requestCode);
	}

	public static boolean canStartActivity() {
		boolean started = false;

		// Example: the last start was at 1000 ms. A call at 1400 is refused, and a call at 1501
		// passes and moves the mark to 1501. Refused calls do not move the mark.
		if ((mStartTime + ACTIVITY_START_DELAY) < SystemClock.uptimeMillis()) {
			mStartTime = SystemClock.uptimeMillis();
			started = true;
		}
		return started;
	}

	public static void startActivityOnClick(Activity activity, Intent intent) {
		if (canStartActivity()) {
			activity.startActivity(intent);
		}
	}

	public static void startActivityForResultOnClick(Activity activity, Intent intent, int requestCode) {
		if (canStartActivity()) {
			activity.startActivityForResult(intent, requestCode);
		}
	}
	
	public static boolean openDefaultActivity(Activity oldActivity)
	{
		MainApplication app = (MainApplication)oldActivity.getApplication();
		Class<?> activityToStart = MainActivity.class;
		
		Engine engine = app.getEngine();
		
		// The default screen is MainActivity unless guidance is active. Then it is
		// NavigationActivity if the navigation license or the SkuSpecific feature check passes,
		// and TurnListActivity otherwise.
		if(engine != null && engine.getActiveGuidanceManager().getState()
				!= ActiveGuidanceManager.State.STATE_INACTIVE)
		{
			if (app.getStoreInstance().isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST) || 
					SkuSpecific.isJLRInControlFeatureAvailable(app.getStoreInstance()))
			{
				// open navigation screen
				activityToStart = NavigationActivity.class;
			}
			else
			{
				// open route information screen
				activityToStart = TurnListActivity.class;
			}
		}
		
		// Returns false without starting anything when the caller already is the default screen.
		// CLEAR_TOP brings an existing instance forward and closes the activities above it.
		if(!oldActivity.getClass().equals(activityToStart))
		{
			Intent intent = new Intent(oldActivity, activityToStart);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			oldActivity.startActivity(intent);
			return true;
		}
		
		return false;
	}
	
	public static View.OnClickListener getCloseButtonListener(final Activity activity)
	{
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes first and then opens the default screen, so closing a screen lands on
				// MainActivity or a guidance screen. The canceled result reaches any caller
				// waiting for a result.
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				FlowHandler.openDefaultActivity(activity);
			}
		};
		
		return listener;
	}
}
