package com.melvera.SmartGPS;

import android.content.Context;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

/**
 * What the navigation screen's info button shows of the current fix: its heading as a compass
 * point, or its speed. Stored in the preferences by name.
 */
public enum NavigationInfo {
    HEADING(R.drawable.adp_navigationinfo_headingwhite_icon, R.drawable.adp_navigationinfo_headingblack_icon),
    SPEED(R.drawable.adp_navigationinfo_speedwhite_icon, R.drawable.adp_navigationinfo_speedblack_icon);

    private static final int[] COMPASS_POINTS = {
        R.string.ID_HEADINGABBR_N, R.string.ID_HEADINGABBR_NE, R.string.ID_HEADINGABBR_E, R.string.ID_HEADINGABBR_SE,
        R.string.ID_HEADINGABBR_S, R.string.ID_HEADINGABBR_SW, R.string.ID_HEADINGABBR_W, R.string.ID_HEADINGABBR_NW
    };
    private static final String UNKNOWN = "--";

    private final int mWhiteIcon;
    private final int mBlackIcon;

    NavigationInfo(int whiteIcon, int blackIcon) {
        mWhiteIcon = whiteIcon;
        mBlackIcon = blackIcon;
    }

    /** The info of this name, or the fallback for a name that is null or unknown. */
    public static NavigationInfo get(String name, NavigationInfo fallback) {
        for (NavigationInfo info : values()) {
            if (info.name().equals(name)) {
                return info;
            }
        }
        return fallback;
    }

    public int getWhiteIcon() {
        return mWhiteIcon;
    }

    public int getBlackIcon() {
        return mBlackIcon;
    }

    /** "NE", or "54 km/h" ("54\nkm/h" for a vertical bar); "--" without a fix or a heading. */
    public String formatInfo(Context context, Engine engine, boolean vertical) {
        GPSLocation fix = engine == null ? null : engine.getLocationProvider().getLocation();
        if (fix == null) {
            return UNKNOWN;
        }
        try {
            if (this == HEADING) {
                return fix.getHeading() < 0 ? UNKNOWN
                        : context.getString(COMPASS_POINTS[Math.round(fix.getHeading() / 45f) % COMPASS_POINTS.length]);
            }
            EngineServiceParameters params = EngineServiceParameters.getInstance();
            boolean metric = params == null || params.getEngineUnits() == Engine.Units.UNITS_METRIC;
            return Math.round(fix.getSpeed() * (metric ? 3.6 : 2.23694)) + (vertical ? "\n" : " ")
                    + context.getString(metric ? R.string.ID_UNITS_KMH : R.string.ID_UNITS_MPH);
        } finally {
            fix.release();
        }
    }
}
