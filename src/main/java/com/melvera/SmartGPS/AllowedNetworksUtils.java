package com.melvera.SmartGPS;

import android.content.Context;

import com.quanotra.SmartEco.Util.NetworkConnectivity;

/**
 * Reads an allowed-networks setting (the entries of ID_LIST_ALLOWED_NETWORKS).
 */
public final class AllowedNetworksUtils {

    private AllowedNetworksUtils() {
    }

    /** Wi-Fi only, never, or else (all networks) any network. */
    public static NetworkConnectivity.AllowedNetworks getAllowedNetworks(Context context, String value) {
        if (context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY).equals(value)) {
            return NetworkConnectivity.AllowedNetworks.WIFI_ONLY;
        } else if (context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE).equals(value)) {
            return NetworkConnectivity.AllowedNetworks.NO_NETWORK;
        }
        return NetworkConnectivity.AllowedNetworks.ANY_NETWORK;
    }
}
