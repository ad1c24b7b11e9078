package com.cm.cmt.hybrid;

import com.cm.cmt.DeviceInstance;

/**
 * Stand-in for CloudMade's HybridClient (offline search data of the legacy API); it does nothing.
 */
public class HybridClient {

    public enum ServerType {
        PRODUCTION,
        STAGING
    }

    public HybridClient(DeviceInstance device, String dataDir, String cacheDir, String mapsafeDir,
                        ServerType serverType) throws HybridException {
    }

    public void syncCancel() {
    }

    public void deinitialize() {
    }
}
