package com.quanotra.SmartEco.CloudMade;

import com.quanotra.SmartEco.Persistence.StorageStore;

/**
 * Helpers for the Mapsafe store.
 */
public final class MapsafeUtils {

    private MapsafeUtils() {
    }

    /** Syncs the store with the cloud as the token's user; without a token there is no user to sync as. */
    public static void syncMapsafeWithAccessTokenIfNecessary(StorageStore mapsafe, MapsafeAccessToken accessToken)
            throws StorageStore.StorageException {
        if (accessToken != null) {
            mapsafe.sync(accessToken);
        }
    }
}
