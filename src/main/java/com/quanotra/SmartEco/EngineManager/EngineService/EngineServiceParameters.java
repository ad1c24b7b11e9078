package com.quanotra.SmartEco.EngineManager.EngineService;

import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;

/**
 * What the app gives the engine service. The app registers one instance, which the SDK then reads.
 */
public abstract class EngineServiceParameters {

    private static EngineServiceParameters sInstance;

    /** The registered instance, or null before one is registered. */
    public static synchronized EngineServiceParameters getInstance() {
        return sInstance;
    }

    public static synchronized void registerInstance(EngineServiceParameters instance) {
        sInstance = instance;
    }

    /** The token for the user's Mapsafe data, or null when the user has none. */
    public abstract MapsafeAccessToken getMapsafeAccessToken();
}
