/*
 * Shows the end user licence text in a web view under a titled control bar with a Close action,
 * and closes itself by clicking that button when the car connects.
 */
package com.melvera.SmartGPS.Settings;

import android.os.Bundle;
import android.view.View;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.WebViewHelper;
import com.melvera.SmartGPS.Widget.ControlBar;

/**
 * Implements the end user license agreement screen for the general settings.
 */
public class EULAActivity extends BaseActivity
{
    private int mCloseBtnId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_general_eula);

        WebViewHelper webHelper = new WebViewHelper(this, R.id.eulaWebView, R.id.eulaProgressBar);
        // The HTML string resource is loaded as-is, with no parseContent step and no call to
        // enable JavaScript.
        webHelper.loadContent(getString(R.string.ID_HTML_EULA));

        ControlBar controlBar = (ControlBar) findViewById(R.id.topControlBar);

        controlBar.setTitle(getString(R.string.ID_EULA_HEADER));

        mCloseBtnId = controlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
    }

    @Override
    public void onCarConnectivityChanged(boolean carConnected)
    {
        // When the car connects, the screen closes itself through the Close button's listener; a
        // disconnection is handled by the base class.
        if (carConnected)
        {
            ControlBar controlBar = (ControlBar) findViewById(R.id.topControlBar);
            View btnclosebtn = controlBar.findViewById(mCloseBtnId);
            btnclosebtn.performClick();
        }
        else
        {
            super.onCarConnectivityChanged(carConnected);
        }

    }
}
