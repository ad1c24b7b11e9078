/*
 * Tests LocationUpdateAggregator, which picks the best location from a provider priority list. An
 * earlier provider in the list outranks a later one. getNewBestLocation returns a location only
 * when the best has changed since the last call, and null otherwise. A fix older than
 * STALE_AFTER_MS on the system clock, or from a removed provider, gives way to a lower-priority
 * one.
 */
package com.quanotra.SmartEco.Location;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationUpdateAggregatorTest {

    /**
     * List order is priority: GPS outranks network.
     */
    private static final List<String> GPS_THEN_NETWORK =
            Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

    private final LocationUpdateAggregator mAggregator = new LocationUpdateAggregator();

    /**
     * Each added location has only its provider set; it is returned so tests can check identity
     * with assertSame.
     */
    private Location add(String provider) {
        Location location = new Location(provider);
        mAggregator.addLocation(location);
        return location;
    }

    @Test
    public void higherPriorityWinsAndEachBestFixIsReportedOnce() {
        Location network = add(LocationManager.NETWORK_PROVIDER);
        assertSame(network, mAggregator.getNewBestLocation(GPS_THEN_NETWORK));
        // Asking again with nothing new gives null.
        assertNull(mAggregator.getNewBestLocation(GPS_THEN_NETWORK));

        Location gps = add(LocationManager.GPS_PROVIDER);
        // A GPS fix outranks the network fix, so it is new and best.
        assertSame(gps, mAggregator.getNewBestLocation(GPS_THEN_NETWORK));
        // A newer fix from a lower-priority or unlisted provider leaves the GPS fix best, already reported.
        add(LocationManager.NETWORK_PROVIDER);
        add(LocationManager.PASSIVE_PROVIDER);
        // Neither a newer network fix nor a passive one, whose provider is not in the list,
        // displaces GPS, and GPS was already reported.
        assertNull(mAggregator.getNewBestLocation(GPS_THEN_NETWORK));
    }

    @Test
    public void staleOrRemovedProviderYieldsToALowerOne() {
        add(LocationManager.GPS_PROVIDER);
        mAggregator.getNewBestLocation(GPS_THEN_NETWORK);

        // Moves Robolectric's system clock just past the stale limit, so the GPS fix is now stale.
        ShadowSystemClock.advanceBy(LocationUpdateAggregator.STALE_AFTER_MS + 1, TimeUnit.MILLISECONDS);
        Location network = add(LocationManager.NETWORK_PROVIDER);
        // The fresh network fix wins over the stale GPS fix.
        assertSame(network, mAggregator.getNewBestLocation(GPS_THEN_NETWORK));

        Location gps = add(LocationManager.GPS_PROVIDER);
        assertSame(gps, mAggregator.getNewBestLocation(GPS_THEN_NETWORK));
        // Once GPS is removed, its fix no longer counts, even though it is newer than the next
        // network fix.
        mAggregator.removeProvider(LocationManager.GPS_PROVIDER);
        Location network2 = add(LocationManager.NETWORK_PROVIDER);
        assertSame(network2, mAggregator.getNewBestLocation(GPS_THEN_NETWORK));
    }
}
