package com.melvera.SmartGPS;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Tells the user why the app cannot go on: shows the title whose string id its intent names
 * under {@link #EXTRA_TITLE}. Back closes it.
 */
public class ErrorNotificationActivity extends Activity {

    /** The string id of the title to show. */
    public static final String EXTRA_TITLE = "RouteCalcNotificationActivity.title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int titleId = getIntent().getIntExtra(EXTRA_TITLE, R.string.ID_STARTUP_UNDEFINED_TITLE);
        final TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setText(titleId);
        setTitle(titleId);
        setContentView(title);
    }
}
