package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvera.SmartGPS.R;

/**
 * Shows a rating of 0 to 5 as five stars, each filled in fifths: 3.4 gives three full stars, one
 * two fifths full and one empty.
 */
public class FavourRatingBar extends LinearLayout {

    /** A star filled by one to five fifths. */
    private static final int[] STAR_ON = {
        R.drawable.adp_favourratingbar_staron1_icon, R.drawable.adp_favourratingbar_staron2_icon,
        R.drawable.adp_favourratingbar_staron3_icon, R.drawable.adp_favourratingbar_staron4_icon,
        R.drawable.adp_favourratingbar_staron5_icon
    };
    private static final int STARS = 5;

    public FavourRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < STARS; i++) {
            addView(new ImageView(context));
        }
        setStep(0);
    }

    public void setStep(float rating) {
        for (int i = 0; i < STARS; i++) {
            int fifths = Math.round(Math.max(0f, Math.min(1f, rating - i)) * STAR_ON.length);
            ((ImageView) getChildAt(i)).setImageResource(
                    fifths == 0 ? R.drawable.adp_favourratingbar_staroff_icon : STAR_ON[fifths - 1]);
        }
    }
}
