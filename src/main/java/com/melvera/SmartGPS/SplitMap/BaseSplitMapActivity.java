package com.melvera.SmartGPS.SplitMap;

import java.io.File;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MapFragment;
import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.Util.Logger;

/**
 * This is the base class for all activities which display a
 * MapFragment instance. It hands the engine from MainApplication to the
 * MapFragment once it is ready and provides a custom view layout that
 * subclasses can fill with their own content.
 */
public abstract class BaseSplitMapActivity extends BaseActivityWithEngine
{
	/**
	 * Takes effect only if called before onCreate runs, since onCreate reads the id once; 0 keeps
	 * the default activity_splitmap layout.
	 */
	protected void setContentViewId(int contentViewId) {
		this.mContentViewId = contentViewId;
	}

	private static final String LOG_TAG = "BaseSplitMapActivity";
	private MapFragment mMapFragment;
	private FrameLayout mCustomViewLayout;
	private int mContentViewId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without an external files directory the activity finishes before any layout is set, so
		// the map fragment and custom view layout stay null.
		File externalStorage = this.getExternalFilesDir(null);
		if (externalStorage == null) {
			Logger.w(LOG_TAG, "external storage unavailable, finishing");
			Toast.makeText(this, R.string.ID_STARTUP_MISSING_STORAGE, Toast.LENGTH_SHORT).show();
			finish();

		} else {
			// Any layout given here must also contain customViewLayout and mapFragment, which are
			// looked up below.
			if (this.mContentViewId != 0) {
				this.setContentView(this.mContentViewId);
			} else {
				this.setContentView(R.layout.activity_splitmap);
			}

			this.mCustomViewLayout = (FrameLayout) this.findViewById(R.id.customViewLayout);

			FragmentManager fragmentManager = this.getSupportFragmentManager();
			this.mMapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.mapFragment);

			/*
			 * Enable zoom buttons while connected via mySPIN
			 */
			if (MySpinServerSDK.sharedInstance().isConnected())
			{
				this.mMapFragment.enableZoomButtons(true);
			}
		}
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();
		final MainApplication app = (MainApplication) getApplication();
		// Relies on mMapFragment having been found in onCreate.
		this.mMapFragment.onEngineReady(app.getEngine(), EngineManager.getEngineManager().getLocationListener());
	}

	protected final MapFragment getMapFragment()
	{
		return this.mMapFragment;
	}

	/**
	 * Reference to ViewportView. Located in MapFragment
	 */
	protected final ViewportView getViewportView()
	{
		return this.getMapFragment().getViewportView();
	}

	/**
	 * Reference to MapController. Located in MapFragment
	 */
	protected final MapController getMapController()
	{
		return this.getMapFragment().getMapController();
	}

	protected final FrameLayout getCustomViewLayout()
	{
		return this.mCustomViewLayout;
	}

	protected final void setCustomView(View customView)
	{
		// Adds to any views already present rather than replacing them.
		this.mCustomViewLayout.addView(customView);
	}

	@Override
	protected void setPurchaseNotificationViewVisibility(boolean visible) {
		final View notificationView = this.findViewById(R.id.purchase_notification);
		// A layout may lack the purchase notification view, in which case nothing happens.
		if (notificationView != null) {
			notificationView.setVisibility(visible ? View.VISIBLE : View.GONE);
			/*
			 * consume all clicks so that elements below notificationView
			 * cannot be clicked
			 */
			if (visible) {
				// Only set when visible; a GONE view receives no clicks anyway.
				notificationView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/*
						 * just do nothing in order to consume this click
						 */
					}
				});
			}
		}
	}
}
