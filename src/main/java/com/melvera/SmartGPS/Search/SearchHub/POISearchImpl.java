/*
 * Keeps at most one combined search running for a POI connection. Changing either enabled flag
 * tears down the running search and builds a new sequential search from the on-board category
 * search and, when item searches are on and the engine has a location, a keyword search around
 * that position. A SearchAndRelay relays only the final list, on the handler's thread, to
 * mSearchResultListener, which hands it to every subscriber in mCategoryListeners. destroy ends
 * the search when the connection closes, and restartSearch calls it before building a new one.
 */
package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.EML.Searching.SearchSortOrder;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Private implementation for IPOISearchConnection: the on-board factory's POI categories and, with
 * item searches on, the places near the engine's position after them (one search in turn), whose
 * complete list goes to the category subscribers.
 */
class POISearchImpl extends SearchHub.ConnectionImpl implements IPOISearchConnection {

    /**
     * The result count given to the keyword search for places near the position.
     */
    private static final int MAX_ITEMS = 100;

    /**
     * A set, so adding the same listener twice still delivers each list to it once;
     * dispatchResults iterates a copy, so a listener may unsubscribe during delivery.
     */
    private final Set<SearchConnection.ISearchResultListener> mCategoryListeners =
            new HashSet<SearchConnection.ISearchResultListener>();
    private boolean mCategorySearchesEnabled;
    private boolean mItemSearchesEnabled;
    private SearchAndRelay mSearch;

    private final SearchConnection.ISearchResultListener mSearchResultListener =
            new SearchConnection.ISearchResultListener() {
        @Override
        public void onResultsReady(SearchProgress searchProgress, float quality, SearchResultList results) {
            // Category and item results come back as one list from the sequential search, so both
            // reach the category subscribers.
            dispatchResults(mCategoryListeners, searchProgress, quality, results);
        }
    };

    POISearchImpl(SearchHub searchHub, int id, Handler handler, SearchFactory searchFactory) {
        super(searchHub, id, handler, searchFactory, null);
    }

    @Override
    public void subscribeToCategoryResults(SearchConnection.ISearchResultListener listener) {
        mCategoryListeners.add(listener);
    }

    @Override
    public void unsubscribeFromCategoryResults(SearchConnection.ISearchResultListener listener) {
        mCategoryListeners.remove(listener);
    }

    @Override
    public void setCategorySearchesEnabled(boolean enabled) {
        // Only a real change restarts; passing the current value leaves the running search
        // untouched.
        if (enabled != mCategorySearchesEnabled) {
            mCategorySearchesEnabled = enabled;
            restartSearch();
        }
    }

    @Override
    public void setItemSearchesEnabled(boolean enabled) {
        // Same rule as for categories: a real change rebuilds the search with the new combination.
        if (enabled != mItemSearchesEnabled) {
            mItemSearchesEnabled = enabled;
            restartSearch();
        }
    }

    @Override
    void destroy() {
        // mSearch is null before the first start and after a destroy, so repeated calls do
        // nothing.
        if (mSearch != null) {
            mSearch.destroySearch();
            mSearch = null;
        }
    }

    /** Stops the running search and starts what is enabled now. */
    private void restartSearch() {
        // Destroying first marks the old relay destroyed, so its late results are dropped and
        // never mix with the new search's.
        destroy();
        List<SearchHandle> searches = new ArrayList<SearchHandle>();
        if (mCategorySearchesEnabled) {
            searches.add(mSearchFactory.createPOICategorySearch());
        }
        // The location is fetched only for item searches; with no location the item search is
        // skipped, so with categories also off nothing runs.
        GPSLocation location = mItemSearchesEnabled
                ? EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation() : null;
        if (location != null) {
            SearchSession session = mSearchFactory.createSearchSessionKeyword(location.getPosition());
            searches.add(mSearchFactory.createKeywordSearch("", MAX_ITEMS, session, null, false, false, false, true));
            session.release();
            location.release();
        }
        // With nothing enabled, or only items and no location, mSearch stays null from the destroy
        // above.
        if (!searches.isEmpty()) {
            SearchHandle search = mSearchFactory.createSequentialSearch(searches, Integer.MAX_VALUE,
                    SearchSortOrder.SORT_NONE);
            // SearchAndRelay retains the sequential search in its constructor and releases it when
            // the last batch is handled, so the local reference can be dropped right after
            // starting.
            mSearch = new SearchAndRelay(search, mHandler, mSearchResultListener, null);
            // false: partial batches are not relayed, only the complete list.
            mSearch.startSearch(false);
            search.release();
        }
        // Releases each handle created above, whether or not a sequential search was started.
        for (SearchHandle search : searches) {
            search.release();
        }
    }
}
