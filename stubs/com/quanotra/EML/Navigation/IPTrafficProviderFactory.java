package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Stand-in for the native navigation engine's IPTrafficProviderFactory, which makes the client of
 * the traffic server that the app names (with the app's id and version): here a
 * {@link TrafficProvider} over the engine's map data. Reference counted; the creator holds the
 * first reference.
 */
public class IPTrafficProviderFactory implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final Engine mEngine;

    public IPTrafficProviderFactory(Engine engine, String appID, String appVersion) {
        mEngine = engine;
    }

    /** A new provider; the caller releases it. */
    public TrafficProvider getTrafficProvider() {
        return new TrafficProvider(mEngine.getMapData());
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
