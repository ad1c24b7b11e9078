package com.quanotra.EML.NetworkAdministrator;

import java.util.EnumSet;

/**
 * Stand-in for the native navigation engine's NetworkAdministrator: the networks the app reports
 * connected, and the one the engine's online parts use: Wi-Fi before mobile data before Bluetooth.
 */
public class NetworkAdministrator {

    private static final NetworkMetric.NetworkType[] PREFERENCE = {NetworkMetric.NetworkType.NETWORK_WIFI,
            NetworkMetric.NetworkType.NETWORK_MOBILE, NetworkMetric.NetworkType.NETWORK_BT};

    private final EnumSet<NetworkMetric.NetworkType> mActive = EnumSet.noneOf(NetworkMetric.NetworkType.class);

    /** The device's name and address of the network are kept by the native engine only. */
    public synchronized void setActive(NetworkMetric.NetworkType type, boolean active, String name, String address) {
        if (active) {
            mActive.add(type);
        } else {
            mActive.remove(type);
        }
    }

    /** The network to use, NETWORK_NONE without one; the caller releases it. */
    public synchronized NetworkMetric getNetworkToUse() {
        for (NetworkMetric.NetworkType type : PREFERENCE) {
            if (mActive.contains(type)) {
                return new NetworkMetric(type);
            }
        }
        return new NetworkMetric(NetworkMetric.NetworkType.NETWORK_NONE);
    }
}
