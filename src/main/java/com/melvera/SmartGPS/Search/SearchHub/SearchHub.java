package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.CloudMadeSearchFactory;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Set;

/**
 * Hands out the connections through which the app searches the engine: keyword connections and
 * POI connections. Each open connection runs its searches with the engine's search factories (the
 * off-board one first for an off-board engine) and relays their results on the main thread.
 */
public class SearchHub {

    private static final String LOG_TAG = "SearchHub";

    private static SearchHub sSharedInstance;

    private int mNextConnectionId;

    /**
     * What an open connection does: it holds the factories, and the handler of the thread that
     * its results are relayed on.
     */
    abstract static class ConnectionImpl {
        final SearchHub mSearchHub;
        final int mId;
        final Handler mHandler;
        final SearchFactory mSearchFactory;
        final OffboardSearchFactory mOffboardSearchFactory;
        final CloudMadeSearchFactory mCloudMadeSearchFactory;

        ConnectionImpl(SearchHub searchHub, int id, Handler handler, SearchFactory searchFactory,
                       CloudMadeSearchFactory cloudMadeSearchFactory) {
            this(searchHub, id, handler, searchFactory, null, cloudMadeSearchFactory);
        }

        ConnectionImpl(SearchHub searchHub, int id, Handler handler, SearchFactory searchFactory,
                       OffboardSearchFactory offboardSearchFactory, CloudMadeSearchFactory cloudMadeSearchFactory) {
            mSearchHub = searchHub;
            mId = id;
            mHandler = handler;
            mSearchFactory = searchFactory;
            mOffboardSearchFactory = offboardSearchFactory;
            mCloudMadeSearchFactory = cloudMadeSearchFactory;
        }

        /** Stops the connection's searches when it closes. */
        abstract void destroy();

        /** Hands the results to each listener; a listener may unsubscribe meanwhile. */
        static void dispatchResults(Set<SearchConnection.ISearchResultListener> listeners, SearchProgress progress,
                                    float quality, SearchResultList results) {
            for (SearchConnection.ISearchResultListener listener
                    : new ArrayList<SearchConnection.ISearchResultListener>(listeners)) {
                listener.onResultsReady(progress, quality, results);
            }
        }
    }

    public static synchronized SearchHub getSharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new SearchHub();
        }
        return sSharedInstance;
    }

    /** A keyword connection to the engine's searches, not open yet. */
    public SearchConnection createKeywordConnection(Engine engine) {
        return new SearchConnection(this, engine, true);
    }

    /** A POI connection to the engine's searches, not open yet. */
    public SearchConnection createPOIConnection(Engine engine) {
        return new SearchConnection(this, engine, false);
    }

    synchronized ConnectionImpl openConnection(Engine engine, boolean keywordConnection) {
        int id = mNextConnectionId++;
        Logger.d(LOG_TAG, "opening " + (keywordConnection ? "keyword" : "POI") + " connection " + id);
        Handler handler = new Handler(Looper.getMainLooper());
        if (!keywordConnection) {
            return new POISearchImpl(this, id, handler, engine.getSearchFactory());
        } else if (engine.isOffboard()) {
            return new KeywordSearchImpl(this, id, handler, engine.getSearchFactory(),
                    engine.getOffboardSearchFactory(), engine.getCloudMadeSearchFactory());
        } else {
            return new KeywordSearchImpl(this, id, handler, engine.getSearchFactory(),
                    engine.getCloudMadeSearchFactory());
        }
    }
}
