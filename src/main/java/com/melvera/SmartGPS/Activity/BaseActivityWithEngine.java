/*
 * Adds a gate on the engine library to the shared activity lifecycle, with the load state taken
 * from the application. When nothing is loaded yet, onCreate starts EngineLoadActivity for a
 * result and marks initialisation pending; onActivityResult clears the flag and either calls
 * onEngineReady or finishes. When the engine is already loaded, onEngineReady is deferred to
 * onStart. onEngineReady stores the license flag, posts actions queued through runWhenEngineReady
 * in arrival order, and notifies the object savers.
 */
package com.melvera.SmartGPS.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.EngineLoadActivity;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.Util.DialogActivity;
import com.quanotra.SmartEco.UI.ObjectSaver;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base activity for applications that extends BaseActivity and includes handling for loading the engine
 */
public class BaseActivityWithEngine extends BaseActivity
{
	/**
	 * Request code that lets onActivityResult recognise the engine load result; other codes go to
	 * the superclass.
	 */
	protected static final int REQUEST_CODE_LOAD_ENGINE = 666;
	
	private static final String SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE = "WAITING_FOR_ENGINE";
	
	/**
	 * Created on the main looper in onCreate. Queued and immediate actions are both posted through
	 * it, so they always run later on the main thread and never inline.
	 */
	private Handler mHandler;
	
	/**
	 * Actions to post once the Engine library is loaded, if it isn't loaded yet. 
	 * They are executed in FIFO order.
	 */
	private Queue<Runnable> mActions = new LinkedList<Runnable>();
	
	/**
	 * True from launching EngineLoadActivity until its result arrives. It is saved under
	 * SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE so that a recreated instance doesn't launch a
	 * second load.
	 */
	private boolean mEngineInitializationPending;

	private boolean mEngineReady;
	
	/**
	 * Set in onCreate when the engine is already loaded; onStart consumes it.
	 */
	protected boolean mCallOnEngineReady;

	//// Mandatory calls
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler(getMainLooper());
		
		switch (getMainApp().getEngineLoadState())
		{
		case FAILURE:
			// Ending activity as engine could not be loaded
			finish();
			break;
			
		case NONE:
			
			// A null external files directory counts as missing storage. A dialog is shown and the
			// activity ends before any load is attempted.
			if (getExternalFilesDir(null) == null)
			{
				DialogActivity.show(this, 
						R.string.ID_STARTUP_MISSING_STORAGE, 
						R.string.ID_STARTUP_MISSING_STORAGE_EXT);
				
				// Ending activity as engine could not be loaded
				finish();
				break;
				
			}
			
			if (savedInstanceState != null)
			{
				mEngineInitializationPending = 
						savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE);
			}

			// A restored true means a load activity was launched before recreation, so only a
			// fresh start launches one.
			if (!mEngineInitializationPending)
			{
				mEngineInitializationPending = true;
				
				// Launches the activity for loading engine shortly after onCreate
				final Intent i = new Intent(this, EngineLoadActivity.class);
				// The launch is delayed 100 ms on a handler for the current thread, so it happens
				// after onCreate has returned.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run()
					{
						startActivityForResult(i, REQUEST_CODE_LOAD_ENGINE);						
					}
				}, 100);
			}
			break;
			
		case SUCCESS:
			
			// A restored instance that was still waiting when saved does not get onEngineReady
			// here; the outstanding load result reaches onActivityResult instead.
			if (savedInstanceState == null)
			{
				mCallOnEngineReady = true;
			}
			else
			{
				if (!savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE))
				{
					mCallOnEngineReady = true;
				}
			}
			
			break;
		}
	}
	
	
	@Override
	protected void onStart()
	{
		// Runs before super.onStart, and so before BaseActivity registers its car listeners.
		// Clearing the flag keeps it to one call for each instance.
		if (mCallOnEngineReady)
		{
			onEngineReady();
			mCallOnEngineReady = false;
		}

		super.onStart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE, mEngineInitializationPending);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_LOAD_ENGINE)
		{
			mEngineInitializationPending = false;

			if (resultCode == RESULT_OK)
			{
				onEngineReady();
			}
			else
			{
				// Engine loading did not succeed.
				finish();
			}
			
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	

	protected final boolean isEngineReady()
	{
		return mEngineReady;
	}
	
	protected void onEngineReady()
	{
		mEngineReady = true;
		
		final StoreInstance storeInstance = ((MainApplication)getApplication()).getStoreInstance();
		// Without a store instance the stored license flag is left as it was, and no check is
		// made.
		if (storeInstance != null) {
			final boolean userPurchasedAppSpecificLicense = 
					SkuSpecific.isJLRInControlFeatureAvailable(storeInstance);
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putBoolean("preference_purchased_jlr_incontrol", 
	        		userPurchasedAppSpecificLicense);
	        editor.commit();
	        if (MySpinServerSDK.sharedInstance().isConnected()) {
	        	checkJLRInControlLicense();
	        }
		}
		
		// Drains the queue in FIFO order onto the main handler; each action runs after this method
		// returns.
		while (mActions.peek() != null)
		{
			mHandler.post(mActions.poll());
		}

		for (ObjectSaver os : mObjectSavers)
		{
			os.onEngineReady(this);
		}
	}

	/**
	 * Runs an action that has Engine dependency. Executes it when the {@link EngineLoadActivity engine}
	 * is loaded.
	 * 
	 * @param action
	 */
	public void runWhenEngineReady(Runnable action)
	{
		// While a load is pending the action waits in mActions for onEngineReady; otherwise it is
		// posted straight away.
		if (mEngineInitializationPending)
		{
			mActions.offer(action);
		}
		else
		{
			mHandler.post(action);
		}
	}
}
