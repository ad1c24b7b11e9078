/*
 * Exercises the wishlist and recents models of a My Places container against a real DataStore kept
 * in a temporary folder. A PersistenceSearchRunner thread runs both the saves, which are queued as
 * cache modifiers, and the searches, which start when a model's search focus is set. Results come
 * back through the listener, which records each model's listed names and its completion count per
 * model. Because the runner delivers those callbacks through the main looper, the helpers idle the
 * Robolectric main looper until the expected count arrives. setUp must register both models in the
 * maps before any callback, and tearDown destroys the models before it stops the runner thread and
 * the resources.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesPersistenceResults;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The wishlist and recents models over a data store, searched through the runner as the My Places
 * screen drives them, with places saved through the runner as the app saves them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyPlacesModelsTest {

    /**
     * A fresh folder per test holds the Mapsafe files, so saved places never carry over from one
     * test into another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CloudMadeResources mResources;
    private DataStore mStore;
    private PersistenceSearchRunner mRunner;
    /**
     * Owns both models; with CONFIG_MODE_NO_TRIPS they are fetched by type in setUp and share one
     * runner client.
     */
    private MyPlacesModelContainer mContainer;
    private MyPlacesBaseModel mWishlist;
    private MyPlacesBaseModel mRecents;
    /** The lists each model has reported, and how often it reported completion. */
    private final Map<MyPlacesBaseModel, List<List<String>>> mLists = new HashMap<MyPlacesBaseModel, List<List<String>>>();
    /**
     * Starts at 0 for both models in setUp; the listener unboxes get(model), so a callback for an
     * unregistered model would throw a NullPointerException.
     */
    private final Map<MyPlacesBaseModel, Integer> mCompletions = new HashMap<MyPlacesBaseModel, Integer>();

    /** The screen's listener: keeps the names listed, and restarts a search when asked. */
    private final MyPlacesBaseModel.ISearchProgressListener mListener = new MyPlacesBaseModel.ISearchProgressListener() {
        @Override
        public void resultListInitialized(MyPlacesBaseModel model, MyPlacesPersistenceResults results,
                                          HighlightedItem.HighlightedItemIndex highlightedItemIndex) {
            // Names are collected in the order the results hold them, which is the display order
            // the tests assert.
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < results.getResultCount(); i++) {
                PersistenceSearchResult item = results.getPreloadData(i).getSearchResult();
                names.add(item.getName());
                // Each preloaded result is released as soon as its name has been read.
                item.release();
            }
            // One entry is added per initialized list, so search() can tell that exactly one fresh
            // list arrived.
            mLists.get(model).add(names);
        }

        @Override
        public void searchCompleted(MyPlacesBaseModel model) {
            mCompletions.put(model, mCompletions.get(model) + 1);
        }

        @Override
        public void searchNeedsRestart(MyPlacesBaseModel model, HighlightedItem.HighlightItemIdentifier selectedItem,
                                       PersistenceSearchRunner.ICacheModifier cacheModifier) {
            // Re-focuses with a forced restart and passes the modifier on, so the pending cache
            // change still runs ahead of the new search; the second test relies on this to see the
            // wishlist's search run again.
            model.setSearchFocus(selectedItem, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART, cacheModifier);
        }
    };

    @Before
    public void setUp() {
        CloudMadeConfig config = new CloudMadeConfig();
        // Points the Mapsafe directory into the temporary folder, with an empty user id and a
        // fixed device id.
        config.mMapsafeDir = mFolder.getRoot().getPath();
        config.mMapsafeUserId = "";
        config.mDeviceID = "device";
        mResources = new CloudMadeResources(config, RuntimeEnvironment.getApplication());
        mStore = new DataStore(RuntimeEnvironment.getApplication(), mResources, new LocationResolver(), null);
        mRunner = new PersistenceSearchRunner();
        // Started before any modifier is enqueued; stopThread in tearDown ends it.
        mRunner.startThread();
        mContainer = new MyPlacesModelContainer(MyPlacesConfiguration.ConfigurationMode.CONFIG_MODE_NO_TRIPS, mRunner,
                mRunner.createClient(), mStore, mListener);
        mWishlist = mContainer.getModelForType(MyPlacesModelContainer.ModelType.MODEL_TYPE_WISHLIST);
        mRecents = mContainer.getModelForType(MyPlacesModelContainer.ModelType.MODEL_TYPE_RECENTS);
        // Registers both models so the listener's map lookups and increments find an entry.
        for (MyPlacesBaseModel model : Arrays.asList(mWishlist, mRecents)) {
            mLists.put(model, new ArrayList<List<String>>());
            mCompletions.put(model, 0);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        // Models go first, while the runner thread is still alive, then the thread, then the
        // resources.
        mContainer.destroyModels();
        mRunner.stopThread();
        mResources.destroy();
    }

    /** Saves the place in the safe as the app does, on the runner's thread, later than the save before. */
    private PersistenceSearchRunner.ICacheModifier save(final String safeName, final String name) {
        // The modifier's body runs later, on the runner thread, when the runner reaches it in its
        // queue.
        return new PersistenceSearchRunner.ICacheModifier() {
            @Override
            public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
                MutableAddressComponents components = new MutableAddressComponents();
                components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
                components.addComponent(AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT, "San Francisco");
                // Longitude is shifted by the name's first character, e.g. 'C' (67) gives -122.41
                // + 0.067 = -122.343; names with the same initial, such as "Cafe" in both safes,
                // get the same point.
                Location location = new Location(new GeographicCoord(37.78, -122.41 + name.charAt(0) / 1000.0), components, null);
                components.release();
                DataStore.Transaction transaction = mStore.beginTransaction();
                try {
                    // The 2 ms pause makes this save's timestamp later than the previous one,
                    // which keeps the time-based orders the tests assert deterministic.
                    Thread.sleep(2);
                    PersistedLocation persistedLocation = mStore.storeLocation(transaction, location,
                            SearchResultType.SEARCH_RESULT_POI, "test", safeName, null);
                    // The "Temporary" safe gets a wishlist-added time; any other safe gets a
                    // last-usage time.
                    if (safeName.equals("Temporary")) {
                        persistedLocation.updateLastAddedToWishlist(transaction);
                    } else {
                        persistedLocation.updateLastUsageTime(transaction);
                    }
                    // Drops the runner's cached copy of this item so the next search reads what
                    // was just stored.
                    cacheAccessor.removeItem(persistedLocation.getLocalUUID());
                    persistedLocation.release();
                    // If the sleep is interrupted, accept is skipped, the transaction is still
                    // ended in finally, and the interruption is rethrown as an
                    // IllegalStateException.
                    transaction.accept();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                } finally {
                    transaction.endTransaction();
                    location.release();
                }
            }
        };
    }

    /** Runs what the runner posts to the main thread until the model has completed this many searches. */
    private void awaitCompletions(MyPlacesBaseModel model, int completions) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, before the
        // assertion decides.
        for (int i = 0; i < 500 && mCompletions.get(model) < completions; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails both when too few completions arrived and when more than the expected number did.
        assertEquals(completions, (int) mCompletions.get(model));
    }

    /** Searches as the screen does with the focus style, and gives the names listed. */
    private List<String> search(MyPlacesBaseModel model, MyPlacesBaseModel.SearchFocusStyle style)
            throws InterruptedException {
        // The new list will land at this index, so it is read from there afterwards.
        int lists = mLists.get(model).size();
        model.setSearchFocus(null, style, PersistenceSearchRunner.getCacheFlushModifier(null));
        // Waits for exactly one completion beyond the count seen before the search started.
        awaitCompletions(model, mCompletions.get(model) + 1);
        assertEquals(lists + 1, mLists.get(model).size());
        return mLists.get(model).get(lists);
    }

    @Test
    public void theModelsListTheirSafesAndFollowDeletesClearsAndNewPlaces() throws Exception {
        // Saved in this order: Cafe and Bakery into the wishlist, then Diner and Cafe into the
        // recents.
        for (String[] place : new String[][] {{"Temporary", "Cafe"}, {"Temporary", "Bakery"},
                {"RecentlySelected", "Diner"}, {"RecentlySelected", "Cafe"}}) {
            mRunner.enqueueCacheModifier(save(place[0], place[1]));
        }
        // Bakery was added after Cafe, so it is listed first.
        assertEquals(Arrays.asList("Bakery", "Cafe"), search(mWishlist, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET));
        // Cafe was used after Diner, so it leads the recents.
        assertEquals(Arrays.asList("Cafe", "Diner"), search(mRecents, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET));

        // The later save puts Museum at the head once the wishlist is searched again with a forced
        // restart.
        mRunner.enqueueCacheModifier(save("Temporary", "Museum"));
        assertEquals(Arrays.asList("Museum", "Bakery", "Cafe"),
                search(mWishlist, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART));

        // Index 1 of the last list, Museum, Bakery, Cafe, is Bakery.
        mWishlist.deleteItem(new HighlightedItem.HighlightedItemIndex(1));
        assertEquals(Arrays.asList("Museum", "Cafe"),
                search(mWishlist, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART));

        // Clearing the recents empties them, while the wishlist still lists Cafe although Cafe was
        // in both safes.
        mRecents.clearSafe();
        assertEquals(new ArrayList<String>(),
                search(mRecents, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART));
        assertEquals(Arrays.asList("Museum", "Cafe"),
                search(mWishlist, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET));
    }

    @Test
    public void aNewerSearchOfTheClientSupersedesTheOlderWhichStillCompletesOnce() throws Exception {
        // The latch keeps the runner thread inside the first modifier, so the focus changes below
        // queue up behind it.
        final CountDownLatch held = new CountDownLatch(1);
        mRunner.enqueueCacheModifier(new PersistenceSearchRunner.ICacheModifier() {
            @Override
            public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
                try {
                    // Blocks the runner until countDown below; if interrupted, the flag is
                    // restored and the modifier returns.
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Switching tabs while the runner is busy: the recents' search replaces the wishlist's on
        // their shared client, and each search's modifier runs before it.
        mWishlist.setSearchFocus(null, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET, save("Temporary", "Museum"));
        // The wishlist gives up its focus before the recents take the shared client.
        mWishlist.clearSearchFocus();
        mRecents.setSearchFocus(null, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET, save("RecentlySelected", "Pier"));
        // Releases the runner so it can run the queued work.
        held.countDown();
        awaitCompletions(mRecents, 1);
        // The recents reported exactly one list, holding only Pier.
        assertEquals(Arrays.asList(Arrays.asList("Pier")), mLists.get(mRecents));
        // The superseded wishlist search has not listed anything yet.
        assertEquals(0, mLists.get(mWishlist).size());

        // Back on the wishlist: its search that never ran completes once, and the search restarts.
        mRecents.clearSearchFocus();
        // A flush modifier with no change, used only to start the wishlist search again.
        mWishlist.setSearchFocus(null, MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET,
                PersistenceSearchRunner.getCacheFlushModifier(null));
        awaitCompletions(mWishlist, 1);
        // Museum is listed, so the Museum save queued with the superseded search did run.
        assertEquals(Arrays.asList(Arrays.asList("Museum")), mLists.get(mWishlist));
        // Gives any late callback time to be delivered; a count still at 1 shows that the
        // superseded search completed only once.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) mCompletions.get(mWishlist));
    }
}
