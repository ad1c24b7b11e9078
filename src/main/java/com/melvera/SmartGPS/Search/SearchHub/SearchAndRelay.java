package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;

/**
 * Runs one engine search and relays its results on the handler's thread to a result listener,
 * then tells the termination listener (if any) that it has ended. Once destroyed it relays nothing
 * more, but termination is still told when the stopped search ends. Used on the handler's thread.
 */
class SearchAndRelay {

    private final SearchHandle mSearch;
    private final Handler mHandler;
    private final SearchConnection.ISearchResultListener mResultListener;
    private final ISearchTerminationListener mTerminationListener;
    private boolean mDestroyed;
    private boolean mTerminated;

    /** Holds a reference on the search until it has ended. */
    SearchAndRelay(SearchHandle search, Handler handler, SearchConnection.ISearchResultListener resultListener,
                   ISearchTerminationListener terminationListener) {
        mSearch = search;
        mSearch.retain();
        mHandler = handler;
        mResultListener = resultListener;
        mTerminationListener = terminationListener;
    }

    /**
     * @param relayProgress relay each batch of results; otherwise only the complete list
     */
    void startSearch(final boolean relayProgress) {
        mSearch.start(new SearchHandle.ISearchListener() {
            @Override
            public void onSearchProgress(final SearchProgress progress, final float radius,
                                         final SearchResultList results) {
                final boolean last = (progress != SearchProgress.SearchProgressContinuing);
                if (!last && !relayProgress) {
                    return;
                }
                results.retain();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!mDestroyed && progress != SearchProgress.SearchProgressAborted) {
                                mResultListener.onResultsReady(progress, radius, results);
                            }
                        } finally {
                            results.release();
                        }
                        if (last) {
                            mTerminated = true;
                            mSearch.release();
                            if (mTerminationListener != null) {
                                mTerminationListener.onSearchTerminated();
                            }
                        }
                    }
                });
            }
        });
    }

    /** Stops the search; its results are no longer relayed. */
    void destroySearch() {
        if (!mDestroyed) {
            mDestroyed = true;
            mSearch.abort();
        }
    }

    boolean isSearchTerminated() {
        return mTerminated;
    }
}
