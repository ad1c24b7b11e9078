package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the best fix among several location providers. The rules:
 * <ul>
 * <li>Each provider's newest fix is kept; a provider that is removed (disabled) no longer counts.</li>
 * <li>A fix is fresh for {@link #STALE_AFTER_MS} after it arrived.</li>
 * <li>The best fix is the fresh fix of the first provider, in the order given, that has one: a
 * fix from a higher-priority provider wins, and a stale one yields to a fresh fix of a lower one.
 * Providers not in the list never count.</li>
 * <li>A best fix is reported once: asking again while it is still the best gives null.</li>
 * </ul>
 */
class LocationUpdateAggregator {

    static final long STALE_AFTER_MS = 10000L;

    private final Map<String, Location> mLocations = new HashMap<String, Location>();
    private final Map<String, Long> mArrivalTimes = new HashMap<String, Long>();
    private Location mLastReported;

    synchronized void addLocation(Location location) {
        mLocations.put(location.getProvider(), location);
        mArrivalTimes.put(location.getProvider(), SystemClock.elapsedRealtime());
    }

    synchronized void removeProvider(String provider) {
        mLocations.remove(provider);
        mArrivalTimes.remove(provider);
    }

    /**
     * @param providers the providers that count, highest priority first
     * @return the best fix, or null when there is none or it was already reported
     */
    synchronized Location getNewBestLocation(List<String> providers) {
        long now = SystemClock.elapsedRealtime();
        for (String provider : providers) {
            Location location = mLocations.get(provider);
            if (location != null && now - mArrivalTimes.get(provider) <= STALE_AFTER_MS) {
                if (location == mLastReported) {
                    return null;
                }
                mLastReported = location;
                return location;
            }
        }
        return null;
    }

}
