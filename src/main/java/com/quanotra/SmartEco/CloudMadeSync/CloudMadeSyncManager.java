package com.quanotra.SmartEco.CloudMadeSync;

import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Decides when the user's CloudMade data is synchronised, and runs the synchroniser it holds:
 * every {@link #SYNC_INTERVAL_SECONDS} after a sync, {@link #RETRY_INTERVAL_SECONDS} after a failed
 * one, and only once the network connection type is known.
 */
public class CloudMadeSyncManager {

    private static final String LOG_TAG = "CloudMadeSyncManager";
    static final long SYNC_INTERVAL_SECONDS = 300;
    static final long RETRY_INTERVAL_SECONDS = 60;

    /** Runs a sync task (with locks held, for instance). */
    public interface SyncWrapper {
        void run(Callable<Void> task) throws Exception;
    }

    private ICloudMadeSynchroniser mSynchroniser;
    private volatile NetworkUsageMode mNetworkConnectionType;
    private final boolean mMapsafeSyncEnabled;
    private final boolean mHybridSyncEnabled;

    /**
     * @param synchroniser          may be null until getAndSetSynchroniser gives one
     * @param networkConnectionType null until setNetworkConnectionType tells it
     * @param hybridSyncEnabled     hybrid (map data) sync is not used: no hybrid data is kept
     */
    public CloudMadeSyncManager(ICloudMadeSynchroniser synchroniser, NetworkUsageMode networkConnectionType,
                                boolean mapsafeSyncEnabled, boolean hybridSyncEnabled) {
        mSynchroniser = synchroniser;
        mNetworkConnectionType = networkConnectionType;
        mMapsafeSyncEnabled = mapsafeSyncEnabled;
        mHybridSyncEnabled = hybridSyncEnabled;
    }

    /** @return the synchroniser held before */
    public synchronized ICloudMadeSynchroniser getAndSetSynchroniser(ICloudMadeSynchroniser synchroniser) {
        final ICloudMadeSynchroniser old = mSynchroniser;
        mSynchroniser = synchroniser;
        return old;
    }

    public void setNetworkConnectionType(NetworkUsageMode networkConnectionType) {
        mNetworkConnectionType = networkConnectionType;
    }

    /**
     * Synchronises the Mapsafe store through the wrapper when it may.
     *
     * @return when (on the System.nanoTime clock) to try again
     */
    public long maybeSyncMapsafe(SyncWrapper wrapper) {
        final ICloudMadeSynchroniser synchroniser;
        synchronized (this) {
            synchroniser = mSynchroniser;
        }
        if (!mMapsafeSyncEnabled || synchroniser == null || mNetworkConnectionType == null) {
            return System.nanoTime() + TimeUnit.SECONDS.toNanos(RETRY_INTERVAL_SECONDS);
        }
        try {
            wrapper.run(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    synchroniser.syncMapsafe();
                    return null;
                }
            });
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Mapsafe sync failed", e);
            return System.nanoTime() + TimeUnit.SECONDS.toNanos(RETRY_INTERVAL_SECONDS);
        }
        return System.nanoTime() + TimeUnit.SECONDS.toNanos(SYNC_INTERVAL_SECONDS);
    }
}
