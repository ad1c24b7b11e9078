package com.quanotra.Common;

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
}
