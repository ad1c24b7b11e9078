/*
 * Supplies lifecycle behaviour shared by the app's activities. It logs each lifecycle step,
 * forwards create, resume, save and destroy events to registered ObjectSaver instances, and
 * reports resume and pause to the application's activity registry. Between onStart and onStop it
 * listens to the mySpin SDK for car connection and car data changes. When the car connection
 * flips, onCarConnectivityChanged switches orientation and walk-mode state, shows or hides the
 * purchase notification, and recreates the activity so the new layout applies. Subclasses override
 * the empty hooks to react to day/night and stationary changes.
 */
package com.melvera.SmartGPS.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.OnCarDataChangeListener;
import com.melvera.SmartGPS.ChangeToWalkModeManager;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Base activity for applications wide initialisation
 */
public class BaseActivity extends FragmentActivity
{
	/**
	 * Sets the activity's volume control stream to the music stream.
	 * @param activity
	 * @param savedInstanceState
	 */
	public static void onCreateActivity(Activity activity, Bundle savedInstanceState)
	{
		// Routes the hardware volume keys to the music stream while this activity is in front, so
		// pressing them changes media volume rather than the ringer.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Filled through addObjectSaver. Each saver gets onCreate, onResume, onSaveInstanceState and
	 * onDestroy from the matching lifecycle method here, and BaseActivityWithEngine also forwards
	 * onEngineReady to them.
	 */
	protected List<ObjectSaver> mObjectSavers = new LinkedList<ObjectSaver>();
	/**
	 * True only when the launching intent carried the ViewCycler extra set to true; read back
	 * through isViewCyclerRunning.
	 */
	private boolean viewCyclerRunning = false;
	/**
	 * Connection state captured in onStart. onCarConnectivityChanged compares against it but never
	 * updates it, because a change recreates the activity and the new instance captures a fresh
	 * value.
	 */
	private boolean mIsConnected = false;  

	//// Car mode changes
	private final MySpinServerSDK.ConnectionStateListener mConnectionStateListener = new MySpinServerSDK.ConnectionStateListener() {
		@Override
	    public void onConnectionStateChanged(boolean isConnected) {
			// Ignores the callback argument and re-queries the shared SDK instance for the current
			// state.
			onCarConnectivityChanged(MySpinServerSDK.sharedInstance().isConnected());
		}
	};
		
	/**
	 * Forwards the car's stationary and day/night callbacks to the overridable onCarStatusChanged
	 * and onDayModeChanged hooks.
	 */
	private final OnCarDataChangeListener mOnCarDataChangeListener = new OnCarDataChangeListener() {
		
		@Override
		public void onCarStationaryStatusChanged(boolean status) {
			onCarStatusChanged(status);
		}
		
		@Override
		public void onDayNightModeChanged(boolean nightMode) {
			onDayModeChanged(nightMode);
		}
		
		@Override
		public void onLocationUpdate(Location location) {
			// Nothing to do here, but must be overridden
		}
	};

	//// Mandatory calls
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.v("Lifecycle", getClass().getSimpleName() + " onCreate"
				+ (savedInstanceState != null ? " with saved instance" : ""));
		// Orientation and location source are set before super.onCreate, so the first layout
		// already reflects the car connection; useGPSLocation receives the same connection state.
		if (MySpinServerSDK.sharedInstance().isConnected()) {
			Logger.v("Lifecycle", getClass().getSimpleName() + " mySpin detected, orientation set to landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		WrappedLocationManager.getSharedInstance().useGPSLocation(MySpinServerSDK.sharedInstance().isConnected());
		
		super.onCreate(savedInstanceState);		

		// Find out if this instance was launched by the ViewCycler
		Intent i = getIntent(); 
		// An instance started with the ViewCycler extra takes its flag from that extra and
		// registers itself through ViewCycler.setActivity.
		if (i.hasExtra("com.melvera.SmartGPS.Util.ViewCycler")) {			
			viewCyclerRunning = i.getExtras().getBoolean("com.melvera.SmartGPS.Util.ViewCycler");
			ViewCycler.setActivity(this);
		} else {
			viewCyclerRunning = false;
		}
		
		BaseActivity.onCreateActivity(this, savedInstanceState);

		// Only savers already in the list at this point receive the saved state, so a subclass
		// must register them before calling super.onCreate or in a field initialiser.
		for (ObjectSaver os : mObjectSavers)
		{
			os.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart()
	{
		Logger.v("Lifecycle", getClass().getSimpleName() + " onStart");
		try {
			// Registering here and unregistering in onStop limits car callbacks to the started
			// period. A MySpinException is printed and the activity carries on without the
			// listeners.
			mIsConnected = MySpinServerSDK.sharedInstance().isConnected();
			MySpinServerSDK.sharedInstance().registerConnectionStateListener(mConnectionStateListener);
			MySpinServerSDK.sharedInstance().registerCarDataChangedListener(mOnCarDataChangeListener);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		Logger.v("Lifecycle", getClass().getSimpleName() + " onResume");
		super.onResume();
		final MainApplication app = (MainApplication)getApplication();
		// Paired with appActivityPaused in onPause, so the registry sees one resume for each
		// pause.
		app.getActivityRegistry().appActivityResumed();// Register this activity.
		app.listenPhoneCall(this);

		for (ObjectSaver os : mObjectSavers)
		{
			os.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.v("Lifecycle", getClass().getSimpleName() + " onSaveInstanceState");
		// Savers write after the superclass into the same bundle that onCreate later hands back to
		// them.
		super.onSaveInstanceState(outState);
		for (ObjectSaver os : mObjectSavers)
		{
			os.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onPause()
	{
		Logger.v("Lifecycle", getClass().getSimpleName() + " onPause");
		final MainApplication app = (MainApplication)getApplication();
		app.getActivityRegistry().appActivityPaused();// Unregister this activity.
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Logger.v("Lifecycle", getClass().getSimpleName() + " onStop");
		try {
			// Unregisters the listeners that onStart registered, in reverse order.
			MySpinServerSDK.sharedInstance().unregisterCarDataChangedListener(mOnCarDataChangeListener);			
			MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(mConnectionStateListener);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Logger.v("Lifecycle", getClass().getSimpleName() + " onDestroy");
		for (ObjectSaver os : mObjectSavers)
		{
			os.onDestroy(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/** ignore the back key while connected to the car **/
		if (keyCode == KeyEvent.KEYCODE_BACK && MySpinServerSDK.sharedInstance().isConnected()) {
			// Returning true consumes the key, so the back action is not reached while the car is
			// connected.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected MainApplication getMainApp()
	{
		return (MainApplication)getApplication();
	}
	
	protected <T extends ReferenceCountable> void addObjectSaver(String identifierLongName, ObjectSaver.Client<T> client)
	{
		// The saver's name is the identifier prefixed with "ObjectSaver_", so "Route" becomes
		// "ObjectSaver_Route". It uses the application's reference-countable drop.
		mObjectSavers.add(new ObjectSaver(
				getMainApp().getReferenceCountableDrop(), "ObjectSaver_" + identifierLongName, client));
	}

	public boolean isViewCyclerRunning()
	{
		return viewCyclerRunning;
	}
	
	@SuppressLint("NewApi")
	public void onCarConnectivityChanged(boolean inControl) {
		// Acts only when the reported state differs from the one captured in onStart and the
		// activity is not finishing. Example: captured false, then the car connects with inControl
		// true, which gives landscape, all notifications cancelled, the walk-mode manager told it
		// is connected, the license check, and a recreate.
		if ((mIsConnected != inControl) && !isFinishing()) {
			ChangeToWalkModeManager changeMode = ChangeToWalkModeManager.getInstance();			
			
			if(inControl){
				Log.v("Lifecycle", getClass().getSimpleName() + " mySpin connected, orientation set to landscape");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
			    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			    // Clears every notification this app has posted, before the car display takes
			    // over.
			    notificationManager.cancelAll();				
				
				changeMode.connected(getSupportFragmentManager());
				checkJLRInControlLicense();
			} else {
				Log.v("Lifecycle", getClass().getSimpleName() + " mySpin disconnected");
				// Disconnection hands orientation back to the sensor and hides any purchase
				// notification shown while connected.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				changeMode.disconnected(this);
				setPurchaseNotificationViewVisibility(false);
			}
			
			// recreate runs onDestroy and a fresh onCreate, which reads the new connection state.
			// The location source is also switched here so it matches inControl straight away.
			recreate();// Destroy and recreate, for new layout.
			WrappedLocationManager.getSharedInstance().useGPSLocation(inControl);
		}
	}

	/**
	 * Empty hook called with the car's night-mode flag; subclasses override it.
	 */
	public void onDayModeChanged(boolean nightMode) {
	}

	/**
	 * Empty hook called when the car's stationary status changes; subclasses override it.
	 */
	public void onCarStatusChanged(boolean isStationary) {
	}

	protected void checkJLRInControlLicense() {
        // Reads the flag that BaseActivityWithEngine.onEngineReady stores. A missing flag defaults
        // to false, which shows the purchase notification.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean userPurchasedAppSpecificLicense = prefs.getBoolean(
        		"preference_purchased_jlr_incontrol", false); 
        if (!userPurchasedAppSpecificLicense) {			
        	setPurchaseNotificationViewVisibility(true);
		}			
	}

	protected void setPurchaseNotificationViewVisibility(boolean toBeVisible) {
		// Subclasses showing a purchase notification override this method
	}
}
