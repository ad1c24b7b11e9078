/*
 * Opens a DataStore over a Mapsafe database in a temporary folder, saves places into the
 * "Temporary" and "RecentlySelected" safes, and reads them back through queries with different
 * sort orders. It also removes an item, renames a safe, stores the active and shared routes,
 * clears a safe, and reopens the database to check what persisted. Writes go through a transaction
 * that is accepted and then ended. A second test rebuilds a PersistedLocation from another one's
 * serialized data. Each open() creates a new CloudMadeResources in mResources, which close()
 * destroys after the test.
 */
package com.quanotra.SmartEco.Persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.RouteUserPreferences.Preset;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Replaced by every open(); the first test destroys the first instance itself before it
     * reopens.
     */
    private CloudMadeResources mResources;

    /** Joins the parts as EngineManager.initDataStore does, over the Mapsafe database in the folder. */
    private DataStore open() {
        CloudMadeConfig config = new CloudMadeConfig();
        config.mMapsafeDir = mFolder.getRoot().getPath();
        config.mMapsafeUserId = "";
        config.mDeviceID = "device";
        mResources = new CloudMadeResources(config, RuntimeEnvironment.getApplication());
        return new DataStore(RuntimeEnvironment.getApplication(), mResources, new LocationResolver(),
                new DataStore.IDefaultLocationNameBuilder() {
                    @Override
                    public String getDefaultLocationName(Location location) {
                        FormattedAddress formattedAddress = new FormattedAddress(location.getAddressComponents(), false);
                        try {
                            return formattedAddress.getTitleField();
                        } finally {
                            // Released in finally, so it is freed even if getTitleField throws.
                            formattedAddress.release();
                        }
                    }
                });
    }

    @After
    public void close() {
        mResources.destroy();
    }

    /**
     * A null name leaves out the name component; every place gets London, POI types "12,34" and
     * the provider key.
     */
    private static Location place(String name, String street, double latitude, double longitude) {
        MutableAddressComponents components = new MutableAddressComponents();
        if (name != null) {
            components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        }
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET, street);
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT, "London");
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS, "12,34");
        MutableKeyValuePairs keyValuePairs = MutableKeyValuePairs.create();
        // Stores the value "test" under the key "provider", read back in the second test.
        keyValuePairs.addValueForKey("test", "provider");
        Location location = new Location(new GeographicCoord(latitude, longitude), components, keyValuePairs);
        // The Location is built from these, so they are released here; the caller owns and
        // releases the returned Location.
        components.release();
        keyValuePairs.release();
        return location;
    }

    /** Saves as MainApplication.savePlace does, later than the save before. */
    private static void save(DataStore store, String safeName, Location location) throws InterruptedException {
        // 2 ms keeps each save's timestamp after the previous one, so the time-based sorts are
        // deterministic.
        Thread.sleep(2);
        DataStore.Transaction transaction = store.beginTransaction();
        try {
            PersistedLocation persistedLocation = store.storeLocation(transaction, location,
                    DataStore.getDefaultSearchResultType(location), "test", safeName, null);
            // The wishlist safe records when a place was added to it; any other safe records last
            // usage.
            if (safeName.equals("Temporary")) {
                persistedLocation.updateLastAddedToWishlist(transaction);
            } else {
                persistedLocation.updateLastUsageTime(transaction);
            }
            persistedLocation.release();
            transaction.accept();
        } finally {
            // The transaction is ended even when storing throws, in which case accept is never
            // reached.
            transaction.endTransaction();
        }
    }

    private static DataStore.Query query(String safeName, DataStore.Query.SortOrder sortOrder) {
        DataStore.Query query = new DataStore.Query();
        // With ExcludeByDefault plus one name exception, the query reaches only the named safe,
        // and only locations.
        query.mDefaultSearchMode = DataStore.Query.DefaultSearchMode.ExcludeByDefault;
        query.mNameExceptions.add(safeName);
        query.mIncludedResultTypes.add(DataStore.Query.IncludedResultTypes.ResultTypeLocation);
        query.mSortOrder = sortOrder;
        return query;
    }

    /** "name, street" of each location in the safe, in the order asked for. */
    private static List<String> list(DataStore store, String safeName, DataStore.Query.SortOrder sortOrder) {
        List<String> entries = new ArrayList<String>();
        DataStore.Transaction transaction = store.beginTransaction();
        // Results and items are released before the transaction is accepted and ended.
        ISearchResultList results = store.runQuery(transaction, query(safeName, sortOrder));
        for (int i = 0; i < results.getResultCount(); i++) {
            ISearchResult result = results.getResultItem(i);
            entries.add(result.getName() + ", "
                    + result.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET));
            result.release();
        }
        results.release();
        transaction.accept();
        transaction.endTransaction();
        return entries;
    }

    /**
     * Releases each location and the trip, so the trip must not be used after this call.
     */
    private static List<String> names(PersistedTrip trip) {
        List<String> names = new ArrayList<String>();
        for (PersistedLocation location : trip.getLocations()) {
            names.add(location.getName());
            location.release();
        }
        trip.release();
        return names;
    }

    /**
     * Reads both routes in one transaction; the shared route's path is not compared.
     */
    private static void assertStoredRoutes(DataStore store) {
        DataStore.Transaction transaction = store.beginTransaction();
        PersistedActiveRoute active = store.getStoredActiveRoute(transaction);
        PersistedActiveRoute shared = store.getStoredSharedRoute(transaction);
        transaction.accept();
        transaction.endTransaction();
        // The unnamed place comes back under its default name, its street.
        assertEquals(Arrays.asList("Cafe Blue", "2 Low Rd"), names(active.mDestinations));
        assertEquals(1, active.mCompletedWaypoints);
        assertEquals("LINESTRING(-0.12 51.5, -0.13 51.6)", active.mWKTEncodedPath);
        assertEquals(Preset.PRESET_PEDESTRIAN, active.mPresetRouteOptType);
        assertEquals(Arrays.asList("2 Low Rd", "Cafe Blue"), names(shared.mDestinations));
        assertArrayEquals(new int[] { 1, 2 }, shared.mDestinationFlags);
        assertEquals(Preset.PRESET_AVOID_FREEWAYS, shared.mPresetRouteOptType);
        assertEquals(7, shared.mSequenceNumber);
        assertEquals(1234567L, shared.mUpdateTime);
    }

    @Test
    public void savedListsAndRoutesAreFoundAgainAfterReopening() throws InterruptedException {
        DataStore store = open();
        Location cafe = place("Cafe Blue", "1 High St", 51.5, -0.12);
        Location bakery = place("Zeta Bakery", "5 Mill Ln", 51.7, -0.2);
        Location unnamed = place(null, "2 Low Rd", 51.6, -0.13);
        save(store, "Temporary", cafe);
        save(store, "Temporary", bakery);
        save(store, "RecentlySelected", unnamed);
        save(store, "RecentlySelected", cafe);

        // By name, "Cafe Blue" sorts before "Zeta Bakery".
        assertEquals(Arrays.asList("Cafe Blue, 1 High St", "Zeta Bakery, 5 Mill Ln"),
                list(store, "Temporary", DataStore.Query.SortOrder.SortByName));
        // The bakery was added to the wishlist after the cafe, so it comes first.
        assertEquals(Arrays.asList("Zeta Bakery, 5 Mill Ln", "Cafe Blue, 1 High St"),
                list(store, "Temporary", DataStore.Query.SortOrder.SortByLastAddedToWishlistDesc));
        // The cafe was used after the unnamed place, so it leads.
        assertEquals(Arrays.asList("Cafe Blue, 1 High St", "2 Low Rd, 2 Low Rd"),
                list(store, "RecentlySelected", DataStore.Query.SortOrder.SortByLastUsage));

        DataStore.Transaction transaction = store.beginTransaction();
        ISearchResultList wishlist = store.runQuery(transaction,
                query("Temporary", DataStore.Query.SortOrder.SortByLastAddedToWishlistDesc));
        // The first result in the descending order is Zeta Bakery, the latest added.
        PersistenceSearchResult first = (PersistenceSearchResult) wishlist.getResultItem(0);
        first.removeFromSafe(transaction, "Temporary");
        first.release();
        wishlist.release();
        // Renames the recents safe, so the query under the old name at the check below finds
        // nothing.
        store.renameSafes(transaction, "RecentlySelected", "Recents");
        // The active route runs cafe then unnamed, with 1 waypoint completed.
        store.setStoredActiveRoute(transaction, new Location[] { cafe, unnamed }, 1, "LINESTRING(-0.12 51.5, -0.13 51.6)",
                Preset.PRESET_PEDESTRIAN);
        // The shared route holds the same places in reverse, with flags 1 and 2, sequence 7 and
        // update time 1234567.
        store.setStoredSharedRoute(transaction, new Location[] { unnamed, cafe }, new int[] { 1, 2 }, 0,
                "WKT-encoded path", Preset.PRESET_AVOID_FREEWAYS, 7, 1234567L);
        transaction.accept();
        transaction.endTransaction();
        // Only the cafe remains in the wishlist after the bakery's removal.
        assertEquals(Arrays.asList("Cafe Blue, 1 High St"), list(store, "Temporary", DataStore.Query.SortOrder.Unsorted));
        assertEquals(new ArrayList<String>(), list(store, "RecentlySelected", DataStore.Query.SortOrder.Unsorted));
        assertStoredRoutes(store);

        transaction = store.beginTransaction();
        store.clearSafe(transaction, "Temporary");
        transaction.accept();
        transaction.endTransaction();
        // Destroys the resources so the reopen below starts over the same files from scratch.
        mResources.destroy();

        // After reopening, the cleared wishlist stays empty, and the renamed safe and both routes
        // keep what was stored.
        store = open();
        assertEquals(new ArrayList<String>(), list(store, "Temporary", DataStore.Query.SortOrder.Unsorted));
        assertEquals(Arrays.asList("Cafe Blue, 1 High St", "2 Low Rd, 2 Low Rd"),
                list(store, "Recents", DataStore.Query.SortOrder.SortByLastUsage));
        assertStoredRoutes(store);
        // The places are released only at the end, after every use of them in the saves and
        // routes.
        cafe.release();
        bakery.release();
        unnamed.release();
    }

    @Test
    public void persistedLocationIsReadBackFromItsSerializedData() {
        DataStore store = open();
        Location cafe = place("Cafe Blue", "1 High St", 51.5, -0.12);
        DataStore.Transaction transaction = store.beginTransaction();
        // Stored in a transaction that is ended at the end of the test without being accepted.
        PersistedLocation stored = store.storeLocation(transaction, cafe, SearchResultType.SEARCH_RESULT_POI, "test",
                "Temporary", null);
        // Built empty on the same transaction, then filled only from the stored item's bytes.
        PersistedLocation copy = new PersistedLocation(null, transaction);
        copy.setLoadedData(stored.getSerializedData());

        assertEquals("Cafe Blue", copy.getName());
        assertEquals("1 High St", copy.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET));
        assertEquals("London", copy.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT));
        // The single address line joins street and settlement.
        assertEquals(Arrays.asList("1 High St, London"), copy.getAddressLines());
        GeographicCoord position = new GeographicCoord();
        // getPosition fills the coordinate and returns true when a position is present.
        assertTrue(copy.getPosition(position));
        // A delta of 0 requires the coordinates to come back exactly.
        assertEquals(51.5, position.getLatitude(), 0);
        assertEquals(-0.12, position.getLongitude(), 0);
        Location location = copy.getLocation();
        // The provider key and value survive the round trip.
        assertEquals("test", location.valueForKeyAtIndex("provider", 0));
        assertTrue(copy.sameLocationAs(stored));
        location.release();
        copy.release();
        stored.release();
        cafe.release();
        transaction.endTransaction();
    }
}
