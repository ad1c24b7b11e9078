package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

/**
 * Keeps the version code of the bundle that a provider last installed (in the default shared
 * preferences, under the provider's key; -1 when none is) and picks, from the versions a server
 * offers, the one to download.
 */
public final class ResourceBundleVersionChecker {

    private final SharedPreferences mPreferences;
    private final String mKey;

    public ResourceBundleVersionChecker(Context context, BundleProvider provider) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = provider.getVersionCheckerSavedKey();
    }

    public void saveResourceBundleVersionCode(int versionCode) {
        mPreferences.edit().putInt(mKey, versionCode).commit();
    }

    /**
     * @param bundles the offered bundles by version code
     * @return the newest version code if it is above the installed one, else -1
     */
    public int getSuitableResourceKey(SparseArray<?> bundles) {
        // SparseArray keeps its keys in ascending order.
        final int newest = bundles.size() == 0 ? -1 : bundles.keyAt(bundles.size() - 1);
        return newest > mPreferences.getInt(mKey, -1) ? newest : -1;
    }
}
