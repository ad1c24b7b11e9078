/*
 * Turns keyword requests into one pending search handle and runs at most one SearchAndRelay at a
 * time. enqueueSearch builds a handle from the offboard factory if one is set, or else from the
 * on-device factory. When a CloudMade factory is also present, it wraps that handle with an online
 * search in a merged sequential search. The new handle replaces any pending one, and then
 * process() starts it. process only starts the pending handle when nothing is running or the
 * running search has terminated; otherwise the shared termination listener calls process again
 * later. Results from the running search fan out to every subscribed listener.
 */
package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.CloudMadeSearchFactory;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.EML.Searching.SearchSortOrder;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Private implementation for IKeywordSearchConnection.
 */
class KeywordSearchImpl extends SearchHub.ConnectionImpl implements IKeywordSearchConnection
{
    /**
     * The search most recently started by process; it stays set after it ends and is only replaced
     * by process.
     */
    private SearchAndRelay     mKeywordSearch;
    /**
     * Handle waiting to be started; this object owns it and releases it when it is replaced,
     * cancelled or handed to SearchAndRelay.
     */
    private SearchHandle       mQueuedSearch;
    /**
     * A set, so subscribing the same listener twice keeps one entry and delivers each result once.
     */
    private final Set<SearchConnection.ISearchResultListener> mResultListeners = new HashSet<SearchConnection.ISearchResultListener>();

    // Our shared termination listener.
    private final ISearchTerminationListener mSharedTerminationListener = new ISearchTerminationListener()
    {
        @Override
        public void onSearchTerminated()
        {
            // Fires when the running search ends; this is what starts a pending search that
            // process had to defer.
            process();
        }
    };

    // Our shared result listener.
    private final SearchConnection.ISearchResultListener mSearchResultListener = new SearchConnection.ISearchResultListener()
    {
        @Override
        public void onResultsReady(SearchProgress searchProgress, float quality, SearchResultList results)
        {
            // One instance is shared by every SearchAndRelay, so listeners that subscribe while a
            // search runs still receive its later results.
            dispatchResults(mResultListeners, searchProgress, quality, results);
        }
    };

    public KeywordSearchImpl(SearchHub searchHub, int id, Handler handler, SearchFactory factory, CloudMadeSearchFactory cloudmadeSearchFactory)
    {
        super(searchHub, id, handler, factory, cloudmadeSearchFactory);
    }

    public KeywordSearchImpl(SearchHub searchHub, int id, Handler handler, SearchFactory searchFactory, OffboardSearchFactory offboardSearchFactory, CloudMadeSearchFactory cloudmadeSearchFactory)
    {
        super(searchHub, id, handler, searchFactory, offboardSearchFactory, cloudmadeSearchFactory);
    }

    @Override
    public void enqueueSearch(String keywords, GeographicCoord searchCenter, SearchResult filter, boolean restrictedToCountryOfOrigin)
    {
        // Only the newest request is kept: an earlier request that has not started yet is released
        // and dropped.
        if (mQueuedSearch != null)
        {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
        SearchHandle newSearchHandle = null;
        if (mOffboardSearchFactory != null)
            // If we have off board factory, we use it to create a search.
        {
            // A filter selects the category keyword search; without one, the special keyword
            // search is used, with the null filter passed through.
            if (filter != null)
            {
                // If we have a filter, then we request a category keyword search.
                newSearchHandle = mOffboardSearchFactory.createKeywordSearch(keywords, searchCenter, 100, filter, false, false, true, restrictedToCountryOfOrigin);
            }
            else
            {
                // No filter given? Request a special keyword search.
                newSearchHandle = mOffboardSearchFactory.createSpecialKeywordSearch(keywords, searchCenter, 100, filter, restrictedToCountryOfOrigin);
            }
        }
        else if (mSearchFactory != null)
            // No off board factory? Fall back to on device search.
        {
            // The session is only needed to create the handle, and the finally block releases it
            // even if creation throws.
            SearchSession searchSession = mSearchFactory.createSearchSessionKeyword(searchCenter);
            try
            {
                searchSession.setIsRestrictedToCountryOfOrigin(restrictedToCountryOfOrigin);
                if (filter != null)
                {
                    newSearchHandle = mSearchFactory.createKeywordSearch(keywords, 100, searchSession, filter, false, false, false, true);
                }
                else
                {
                    newSearchHandle = mSearchFactory.createSpecialKeywordSearch(keywords, 100, searchSession, filter);
                }
            }
            finally
            {
                searchSession.release();
                searchSession = null;
            }
        }
        // newSearchHandle stays null when neither factory is set; nothing is then pending, and the
        // process call below does nothing.
        if (newSearchHandle != null)
        {
            // The combined path needs mSearchFactory to build the sequential and merged searches,
            // even when the primary handle came from the offboard factory.
            if (mCloudMadeSearchFactory != null && mSearchFactory != null)
                // If we have Cloudmade available, we create the corresponding supplementary search and combine them into a sequential search.
            {
                MutableKeyValuePairs searchConstraints = null;
                try
                {
                    searchConstraints = MutableKeyValuePairs.create();
                    // The online search is limited by a single provider constraint under the key
                    // "provider".
                    searchConstraints.addValueForKey("Yelp", "provider");

                    GPSLocation gpsLocation = null;
                    SearchHandle cloudMadeSearch = null;
                    try
                    {
                        // The online search is centred on the engine's current GPS position, not
                        // on searchCenter.
                        gpsLocation = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
                        // Include the category filter in the online search.
                        LinkedList<SearchResult> categories = new LinkedList<SearchResult>();
                        if (filter != null)
                            categories.add(filter);
                        // The filter is passed as a one-element category list, or as an empty list
                        // when there is no filter.
                        cloudMadeSearch = mCloudMadeSearchFactory.createKeywordSearch(gpsLocation.getPosition(), keywords, 100, searchConstraints, categories, true);
                        // If no online search is created, mQueuedSearch stays null and the primary
                        // handle is released in the outer finally, so this request starts nothing.
                        if (cloudMadeSearch != null)
                        {
                            ArrayList<SearchHandle> searches = new ArrayList<SearchHandle>();
                            searches.add(newSearchHandle);
                            searches.add(cloudMadeSearch);
                            SearchHandle sequentialSearch = null;
                            try
                            {
                                // The two searches run in order with a limit of 200 and no
                                // sorting; only the merged search is kept, and the sequential,
                                // online and primary handles are released in the finally blocks.
                                sequentialSearch = mSearchFactory.createSequentialSearch(searches, 200, SearchSortOrder.SORT_NONE);
                                mQueuedSearch = mSearchFactory.createMergedSearch(sequentialSearch, true);
                            }
                            finally
                            {
                                if (sequentialSearch != null)
                                {
                                    sequentialSearch.release();
                                    sequentialSearch = null;
                                }
                            }
                        }
                    }
                    finally
                    {
                        if (cloudMadeSearch != null)
                        {
                            cloudMadeSearch.release();
                            cloudMadeSearch = null;
                        }
                        if (gpsLocation != null)
                        {
                            gpsLocation.release();
                            gpsLocation = null;
                        }
                    }
                }
                finally
                {
                    if (searchConstraints != null)
                    {
                        searchConstraints.release();
                        searchConstraints = null;
                    }
                    if (newSearchHandle != null)
                    {
                        newSearchHandle.release();
                        newSearchHandle = null;
                    }
                }
            }
            else
            {
                // Without the online search, the primary handle becomes the pending search
                // directly and is not released here.
                mQueuedSearch = newSearchHandle;
            }
        }
        // Starts the new search at once if nothing is running; otherwise it waits for the
        // termination callback.
        process();
    }

    @Override
    public void cancelSearch()
    {
        // Drops the pending handle and asks the running search to stop; mKeywordSearch stays set,
        // and its termination callback then finds nothing pending.
        if (mQueuedSearch != null)
        {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
        if (mKeywordSearch != null)
        {
            mKeywordSearch.destroySearch();
        }
    }

    @Override
    public void subscribeToResults(SearchConnection.ISearchResultListener listener)
    {
        mResultListeners.add(listener);
    }

    @Override
    public void unsubscribeFromResults(SearchConnection.ISearchResultListener listener)
    {
        mResultListeners.remove(listener);
    }

    @Override
    void destroy()
    {
        // Teardown uses the same steps as cancelSearch.
        if (mQueuedSearch != null)
        {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
        if (mKeywordSearch != null)
        {
            mKeywordSearch.destroySearch();
        }
    }

    /**
     * Processes and dispatches a new search if one is waiting.
     */
    private void process()
    {
        // Do we have something to process?
        if (mQueuedSearch != null)
        {
            // Is somebody still not finished?
            if (mKeywordSearch != null)
            {
                // Destroy this search if not done yet.
                mKeywordSearch.destroySearch();

                // We cannot continue.
                if (!mKeywordSearch.isSearchTerminated())
                {
                    // The running search has not finished stopping, so the pending handle stays
                    // queued until onSearchTerminated calls process again.
                    return;
                }
            }
            // Kick off our new search.
            mKeywordSearch = new SearchAndRelay(mQueuedSearch, mHandler, mSearchResultListener, mSharedTerminationListener);
            mKeywordSearch.startSearch(true);

            // This object's reference is released once SearchAndRelay has it; clearing the field
            // stops a later callback from starting the same search twice.
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
    }
}
