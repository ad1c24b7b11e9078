package com.quanotra.Common;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.cloudmade.mapsafe.api.Mapsafe;
import com.cm.cmt.hybrid.HybridClient;

import java.util.Locale;

/**
 * Reads the server types of a CloudMade configuration ("Production", "Staging").
 */
public final class CloudMadeConfigUtils {

    private CloudMadeConfigUtils() {
    }

    /** Throws IllegalArgumentException for a name that is not a server type. */
    public static HybridClient.ServerType parseHybridServerType(String serverType) {
        return HybridClient.ServerType.valueOf(serverType.toUpperCase(Locale.US));
    }

    /** Throws IllegalArgumentException for a name that is not a server type. */
    public static Mapsafe.ServerType parseMapsafeServerType(String serverType) {
        return Mapsafe.ServerType.valueOf(serverType.toUpperCase(Locale.US));
    }

    /**
     * Sets the Mapsafe and authentication servers: CloudMade's services are reached at the
     * geocoding server that servers.xml names.
     */
    public static void populateConfigServers(CloudMadeConfig config) {
        final String server = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.GeocodingServer);
        config.mMapsafeServer = server;
        config.mAuthenticationServer = server;
    }
}
