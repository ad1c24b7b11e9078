package com.quanotra.SmartEco.CloudMadeSync;

import android.content.Context;

import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Synchronises the Mapsafe store of the CloudMade resources with the user's access token; without
 * a token (no registered user) there is nothing to synchronise.
 */
public class CloudMadeSynchroniser implements ICloudMadeSynchroniser {

    private static final String LOG_TAG = "CloudMadeSynchroniser";

    private final CloudMadeResources mResources;
    private volatile boolean mDestroyed;

    /** @param context the app's (the store comes with the resources) */
    public CloudMadeSynchroniser(Context context, CloudMadeResources resources) {
        mResources = resources;
    }

    @Override
    public void syncMapsafe() throws Exception {
        if (mDestroyed || mResources == null) {
            return;
        }
        final MapsafeAccessToken token = EngineServiceParameters.getInstance().getMapsafeAccessToken();
        final StorageStore store = mResources.getMapsafe();
        if (token == null || store == null) {
            Logger.d(LOG_TAG, "No Mapsafe user or store, nothing to synchronise");
            return;
        }
        store.sync(token);
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
