/*
 * Shows the acknowledgements HTML in a web view with JavaScript enabled, under a titled control
 * bar with a Close action. When the car connects, the screen closes itself by clicking that same
 * Close button.
 */
package com.melvera.SmartGPS.Settings;

import android.os.Bundle;
import android.view.View;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.WebViewHelper;
import com.melvera.SmartGPS.Widget.ControlBar;

public class AcknowledgementsActivity extends BaseActivity
{

    /**
     * The view id returned by addAction, used to find the Close button again when the car
     * connects.
     */
    private int mCloseBtnId;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_general_acknowledgements);

        WebViewHelper webHelper = new WebViewHelper(this, R.id.acknowledgementsWebView, R.id.acknowledgementsProgressBar);

        webHelper.enableJavaScript(true);

        // The string resource passes through parseContent before loading, unlike the EULA screen,
        // which loads its string directly.
        String htmlText = webHelper.parseContent(R.string.ID_HTML_ACKNOWLEDGEMENTS);

        webHelper.loadContent(htmlText);

        ControlBar controlBar = (ControlBar) findViewById(R.id.topControlBar);

        controlBar.setTitle(getString(R.string.ID_ACKNOWLEDGEMENTS_HEADER));

        mCloseBtnId = controlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
    }

    @Override
    public void onCarConnectivityChanged(boolean carConnected)
    {
        // A car connection closes the screen the same way as tapping Close; a disconnection goes
        // to the base class.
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
