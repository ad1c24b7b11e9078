package com.quanotra.EML.NetworkAdministrator;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Stand-in for the native navigation engine's NetworkMetric: a network the engine can use. Reference
 * counted; the creator holds the first reference.
 */
public class NetworkMetric implements ReferenceCountable {

    /** The kinds of network; NETWORK_NONE when none is connected. */
    public enum NetworkType {
        NETWORK_NONE,
        NETWORK_MOBILE,
        NETWORK_WIFI,
        NETWORK_BT
    }

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final NetworkType mNetworkType;

    NetworkMetric(NetworkType networkType) {
        mNetworkType = networkType;
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    @Override
    public synchronized void release() {
        mRefCount.release();
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
