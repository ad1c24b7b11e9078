package com.quanotra.SmartEco.Util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network that a job may use is connected.
 */
public final class NetworkConnectivity {

    /**
     * The networks a job may use.
     */
    public enum AllowedNetworks {
        WIFI_ONLY,
        ANY_NETWORK,
        NO_NETWORK;

        /** The value of this ordinal (as a message carries it). */
        public static AllowedNetworks fromInt(int ordinal) {
            return values()[ordinal];
        }
    }

    private NetworkConnectivity() {
    }

    /**
     * @return true when the active network is connected and is one of the allowed networks
     */
    public static boolean determineConnectivity(AllowedNetworks allowedNetworks, ConnectivityManager connectivityManager) {
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (allowedNetworks == AllowedNetworks.NO_NETWORK || networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return allowedNetworks == AllowedNetworks.ANY_NETWORK
                || networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
