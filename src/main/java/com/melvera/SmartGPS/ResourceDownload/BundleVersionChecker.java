package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Keeps the version code of the application that last completed its resource check (in the
 * default shared preferences), beside the version code of the installed application.
 */
public final class BundleVersionChecker {

    private static final String KEY_SAVED_APPLICATION_VERSION_CODE = "BundleVersionChecker.APPLICATION_VERSION_CODE";

    private final Context mContext;

    public BundleVersionChecker(Context context) {
        mContext = context;
    }

    /**
     * A developer build skips the licence and registration checks where the app allows it. Only
     * release builds are made of this code, so no build is a developer build.
     */
    public boolean isDeveloperBuild() {
        return false;
    }

    /** @return the installed application's version code, 0 when it cannot be read */
    public int getCurrentApplicationVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** @return the version code saved by {@link #saveApplicationVersionCode()}, 0 when none was */
    public int getSavedApplicationVersionCode() {
        return getPreferences().getInt(KEY_SAVED_APPLICATION_VERSION_CODE, 0);
    }

    public void saveApplicationVersionCode() {
        getPreferences().edit().putInt(KEY_SAVED_APPLICATION_VERSION_CODE, getCurrentApplicationVersionCode()).commit();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
