/*
 * Drives ProgressAdapterWrapper as a keyword search's results list. An activity with the search
 * results layout gets a SearchResultWithProviderIconAdapter wrapped by the progress wrapper. A
 * SearchHub keyword connection then feeds each batch into the wrapper's progress and distance and
 * into the adapter's result list. rows snapshots the list after each batch, so the checks can see
 * a disabled progress row below the results while the search runs, its removal on completion, and
 * the empty view when nothing is found.
 */
package com.melvera.SmartGPS.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Search.SearchHub.IKeywordSearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchHub;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search results list as SearchResultsActivity sets it up and fills it from a keyword search,
 * the vehicle at the Civic Center.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressAdapterWrapperTest {

    /**
     * The vehicle position, also used as the centre of every search.
     */
    private static final GeographicCoord CIVIC_CENTER = new GeographicCoord(37.7793, -122.4175);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Engine mEngine;
    private SearchResultAdapter mSearchResultAdapter;
    private ProgressAdapterWrapper mProgressAdapterWrapper;
    private ListView mResultsListView;
    /** The list's rows at each batch of results. */
    private final List<String> mBatches = new ArrayList<String>();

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
        // Runs before clearEngineManager, so the adapter lets go of its results while their engine
        // still exists.
        mSearchResultAdapter.changeSearchResultList(null);
        EngineManager.clearEngineManager();
    }

    /** The list's rows: each result's title, and the progress row's text in brackets. */
    private String rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < mResultsListView.getCount(); i++) {
            // A null convert view makes getView build a fresh row on each call, so no row's text
            // is reused.
            View row = mProgressAdapterWrapper.getView(i, null, mResultsListView);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            Object item = mProgressAdapterWrapper.getItem(i);
            // A null item marks the progress row, which must never be selectable.
            if (item == null) {
                assertFalse(mProgressAdapterWrapper.isEnabled(i));
                rows.add("[" + title + "]");
            } else {
                ((ISearchResult) item).release();
                rows.add(title);
            }
        }
        // List.toString writes "[a, b]", so a lone progress row reads "[[Searching…]]".
        return rows.toString();
    }

    private void search(String keywords) throws InterruptedException {
        mBatches.clear();
        // A new connection for each search, closed again once the search has completed.
        SearchConnection connection = SearchHub.getSharedInstance().createKeywordConnection(mEngine);
        connection.openConnection();
        IKeywordSearchConnection keywordConnection = connection.getKeywordSearchConnection();
        // As SearchResultsActivity's listener updates the list.
        keywordConnection.subscribeToResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList searchResults) {
                mProgressAdapterWrapper.setProgress(progress);
                mProgressAdapterWrapper.setDistance(distance);
                mSearchResultAdapter.changeSearchResultList(searchResults);
                mBatches.add(rows());
            }
        });
        keywordConnection.enqueueSearch(keywords, CIVIC_CENTER, null, false);
        // Up to 500 rounds of 10 ms, about 5 s: at least one batch must arrive and the progress
        // must reach completed, and idling the main looper runs what the search posts there.
        for (int i = 0; i < 500 && (mBatches.isEmpty()
                || mProgressAdapterWrapper.getProgress() != SearchProgress.SearchProgressCompleted); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        connection.closeConnection();
        // If the loop timed out, this fails instead of leaving the later checks to fail on partial
        // batches.
        assertEquals(SearchProgress.SearchProgressCompleted, mProgressAdapterWrapper.getProgress());
    }

    @Test
    public void aRowShowsTheProgressBelowTheResultsUntilTheSearchCompletes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_search_results);
        Map<BaseNameAndAddressAdapter.FieldName, Integer> fields = new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();
        fields.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
        fields.put(BaseNameAndAddressAdapter.FieldName.FIELD_DISTANCE, R.id.distance);
        // The two nulls are passed as they stand; only the title and distance fields are mapped.
        mSearchResultAdapter = new SearchResultWithProviderIconAdapter(activity, null, null, R.layout.view_search_list_item,
                fields);
        mProgressAdapterWrapper = new ProgressAdapterWrapper(activity, mSearchResultAdapter,
                R.layout.view_search_list_item, R.id.title);
        mResultsListView = (ListView) activity.findViewById(R.id.resultsListView);
        mResultsListView.setAdapter(mProgressAdapterWrapper);
        // The empty view is made visible first, so the check below shows that the ListView hides
        // it while the progress row counts as a row.
        View emptyListView = activity.findViewById(R.id.emptySearchResultsList);
        emptyListView.setVisibility(View.VISIBLE);
        mResultsListView.setEmptyView(emptyListView);

        // Before the first results, and so before a search is known to have found nothing.
        assertEquals("[[Searching…]]", rows());
        // Before any search the progress row counts as a row, so the list is not empty.
        assertEquals(View.GONE, emptyListView.getVisibility());

        search("cafe");
        // Nothing within 1 km; the cafe, 2.8 km away, from 5 km on.
        assertEquals("[[Searching within 1.0 km…]]", mBatches.get(0));
        assertEquals("[Ferry Building Cafe, [Searching within 5.0 km…]]", mBatches.get(1));
        assertEquals("[Ferry Building Cafe]", mBatches.get(mBatches.size() - 1));
        // After completion no progress row is left, so row 0 is the cafe and is enabled.
        assertTrue(mProgressAdapterWrapper.isEnabled(0));

        search("nowhere");
        // With no results and no progress row the count is 0, so the ListView shows its empty view
        // again.
        assertEquals("[]", mBatches.get(mBatches.size() - 1));
        assertEquals(View.VISIBLE, emptyListView.getVisibility());
    }
}
