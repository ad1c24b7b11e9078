package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;

/**
 * A sign showing the speed limit where the vehicle is, in the app's units, in its text view
 * (app:speedLimitTextView, a child); empty without a limit.
 */
public class SpeedLimitWidget extends FrameLayout {

    private final int mTextViewId;

    public SpeedLimitWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpeedLimitWidget);
        mTextViewId = a.getResourceId(R.styleable.SpeedLimitWidget_speedLimitTextView, 0);
        a.recycle();
    }

    public void setSpeedLimit(SpeedLimitLookup.SpeedLimit speedLimit) {
        ((TextView) findViewById(mTextViewId)).setText((speedLimit == null) ? "" : String.valueOf(speedLimit.getValue()));
    }
}
