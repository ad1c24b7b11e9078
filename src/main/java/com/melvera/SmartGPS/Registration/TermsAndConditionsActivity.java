/*
 * Shows the registration terms in a web view and returns the user's decision to the activity that
 * started it for a result. Agree finishes with RESULT_OK, while Disagree and Back finish with
 * RESULT_CANCELED; CreateAccountActivity treats only RESULT_OK as acceptance.
 */
package com.melvera.SmartGPS.Registration;

import android.os.Bundle;
import android.view.View;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.WebViewHelper;
import com.melvera.SmartGPS.Widget.ControlBar;

public class TermsAndConditionsActivity
	extends BaseActivity
{
	private static final String	TAG = "TermsAndConditionsActivity";

	private int					mCloseBtnId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms_and_conditions);

		// The helper gets the web view and spinner ids and loads the content named by the
		// ID_HTML_APP_REGISTRATION string.
		WebViewHelper webHelper = new WebViewHelper(this, R.id.termsAndConditionsWebView, R.id.termsAndConditionsWebViewSpinner);
		webHelper.loadContent(getString(R.string.ID_HTML_APP_REGISTRATION));

		ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
		topControlBar.setTitle(getString(R.string.ID_TERMS_CONDITIONS_HEADER));
		topControlBar.addAction(R.drawable.adp_global_back_bton, ControlBar.Alignment.LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(@SuppressWarnings("unused") View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Close button id is kept so onCarConnectivityChanged can click it.
		mCloseBtnId = topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
		ControlBar bottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);
		bottomControlBar.addAction(getString(R.string.ID_TERMS_CONDITIONS_BUTTON_DISAGREE), ControlBar.Alignment.LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(@SuppressWarnings("unused") View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		bottomControlBar.addAction(getString(R.string.ID_TERMS_CONDITIONS_BUTTON_AGREE), ControlBar.Alignment.RIGHT, new View.OnClickListener()
		{
			@Override
			public void onClick(@SuppressWarnings("unused") View v)
			{
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * On disconnect the base handling runs; on connect the close button is clicked in code so its
	 * FlowHandler listener runs.
	 */
	@Override
	public void onCarConnectivityChanged(boolean anIsConnected)
	{
		if (!anIsConnected)
			super.onCarConnectivityChanged(anIsConnected);
		else
		{
			ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
			topControlBar.findViewById(mCloseBtnId).performClick();
		}
	}
}
