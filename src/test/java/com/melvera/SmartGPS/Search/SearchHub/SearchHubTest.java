/*
 * Runs the engine's searches through SearchHub connections around a fixed vehicle position and
 * records each batch that a connection relays. The shared listener turns each batch into "progress
 * [name (provider), ...]". It retains the result list and releases the one held before, so
 * mLastResults keeps the latest list until tearDown releases it. awaitCompleted pumps the main
 * looper until a completed batch appears. The tests cover a keyword search replaced by a newer one
 * and results arriving ring by ring, and a category listing followed by a search within one
 * category.
 */
package com.melvera.SmartGPS.Search.SearchHub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine's searches through the hub's connections, as the search screens open them: the
 * categories of a POI connection, and keyword searches around the vehicle at the Civic Center.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchHubTest {

    private static final GeographicCoord CIVIC_CENTER = new GeographicCoord(37.7793, -122.4175);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Engine mEngine;
    /** Each batch relayed: its progress and the names (provider) of its results. */
    private final List<String> mBatches = new ArrayList<String>();
    /**
     * Retained in the listener so it outlives the callback; released when it is replaced or in
     * tearDown.
     */
    private SearchResultList mLastResults;

    private final SearchConnection.ISearchResultListener mListener = new SearchConnection.ISearchResultListener() {
        @Override
        public void onResultsReady(SearchProgress progress, float quality, SearchResultList results) {
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < results.getResultCount(); i++) {
                SearchResult result = results.getResultItem(i);
                // Each result is released right after its name and provider are read.
                names.add(result.getName() + " (" + result.getProviderName() + ")");
                result.release();
            }
            mBatches.add(progress + " " + names);
            // Retaining before releasing the previous list means that if the same list arrives
            // twice, its count never reaches zero in between.
            results.retain();
            if (mLastResults != null) {
                mLastResults.release();
            }
            mLastResults = results;
        }
    };

    @Before
    public void setUp() throws Exception {
        Phone.installMapData(mFolder.getRoot().getPath());
        EngineManager.getEngineManager().startEngineInit(mFolder.getRoot().getPath(), null, null, null, null, null,
                null, null);
        mEngine = EngineManager.getEngineManager().getEngine();
        GPSLocation vehicle = new GPSLocation(CIVIC_CENTER, 0, 0);
        mEngine.getLocationProvider().setGPSLocation(vehicle);
        vehicle.release();
    }

    @After
    public void tearDown() {
        if (mLastResults != null) {
            mLastResults.release();
        }
        EngineManager.clearEngineManager();
    }

    /** Runs what the searches post to the main thread until one has relayed its complete list. */
    private void awaitCompleted() throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, before the recorded batches are reported in the
        // error.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A batch's text begins with the progress value's name, so only a completed batch ends
            // the wait.
            if (!mBatches.isEmpty() && mBatches.get(mBatches.size() - 1).startsWith("SearchProgressCompleted")) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no complete list: " + mBatches);
    }

    private IKeywordSearchConnection openKeywordConnection() {
        SearchConnection connection = SearchHub.getSharedInstance().createKeywordConnection(mEngine);
        connection.openConnection();
        IKeywordSearchConnection keywordConnection = connection.getKeywordSearchConnection();
        keywordConnection.subscribeToResults(mListener);
        return keywordConnection;
    }

    @Test
    public void aKeywordSearchRelaysTheMatchingPlacesRingByRingAndANewerSearchReplacesAnOlder() throws Exception {
        IKeywordSearchConnection keywordConnection = openKeywordConnection();
        // Two searches are queued back to back, and only the second, cafe, is expected to relay
        // batches.
        keywordConnection.enqueueSearch("market", CIVIC_CENTER, null, false);
        keywordConnection.enqueueSearch("cafe", CIVIC_CENTER, null, false);
        awaitCompleted();

        // Nothing within 1 km; the cafe, 2.8 km away, from 5 km on. The older search relays nothing,
        // and the CloudMade search's copy of the cafe is merged into the on-board one.
        assertEquals("SearchProgressContinuing []", mBatches.get(0));
        assertEquals("SearchProgressContinuing [Ferry Building Cafe (Onboard)]", mBatches.get(1));
        assertEquals("SearchProgressCompleted [Ferry Building Cafe (Onboard)]", mBatches.get(mBatches.size() - 1));
        // Every batch after the first empty one holds exactly the cafe, once, from the on-board
        // provider.
        for (String batch : mBatches.subList(1, mBatches.size())) {
            assertTrue(batch, batch.endsWith(" [Ferry Building Cafe (Onboard)]"));
        }
    }

    @Test
    public void aCategoryOfThePOIConnectionFindsThatCategorysPlaces() throws Exception {
        SearchConnection connection = SearchHub.getSharedInstance().createPOIConnection(mEngine);
        connection.openConnection();
        IPOISearchConnection poiConnection = connection.getPOISearchConnection();
        poiConnection.subscribeToCategoryResults(mListener);
        // Only category searches are enabled, so the single batch holds the categories alone.
        poiConnection.setCategorySearchesEnabled(true);
        poiConnection.setItemSearchesEnabled(false);
        awaitCompleted();
        // One batch, which is already complete.
        assertEquals(1, mBatches.size());
        List<List<Integer>> categories = new ArrayList<List<Integer>>();
        for (int i = 0; i < mLastResults.getResultCount(); i++) {
            SearchResult category = mLastResults.getResultItem(i);
            categories.add(category.getPOITypeIDs());
            category.release();
        }
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(3), Arrays.asList(4),
                Arrays.asList(5), Arrays.asList(6)), categories);

        // Item 2 is the category with POI type 3; it is taken while mLastResults still holds the
        // categories.
        SearchResult restaurants = mLastResults.getResultItem(2);
        connection.closeConnection();
        // Cleared so that awaitCompleted waits for this search rather than finding the categories'
        // completed batch.
        mBatches.clear();
        // An empty keyword with a category limits the search to that category's places.
        openKeywordConnection().enqueueSearch("", CIVIC_CENTER, restaurants, false);
        // The category is released only after enqueueSearch has been given it.
        restaurants.release();
        awaitCompleted();
        assertEquals("SearchProgressCompleted [Mission Diner (Onboard), Ferry Building Cafe (Onboard)]",
                mBatches.get(mBatches.size() - 1));
    }
}
