package com.melvera.SmartGPS.Search.SearchHub;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;

/**
 * A client's connection to the {@link SearchHub}: a keyword or a POI connection, which offers its
 * search between openConnection and closeConnection.
 */
public class SearchConnection {

    /** Told on the main thread of each batch of results. */
    public interface ISearchResultListener {
        /**
         * @param quality the metres around the origin searched so far
         * @param results held for the call only: retain them to keep them
         */
        void onResultsReady(SearchProgress progress, float quality, SearchResultList results);
    }

    private final SearchHub mSearchHub;
    private final Engine mEngine;
    private final boolean mKeywordConnection;
    private SearchHub.ConnectionImpl mImpl;

    SearchConnection(SearchHub searchHub, Engine engine, boolean keywordConnection) {
        mSearchHub = searchHub;
        mEngine = engine;
        mKeywordConnection = keywordConnection;
    }

    public void openConnection() {
        if (mImpl == null) {
            mImpl = mSearchHub.openConnection(mEngine, mKeywordConnection);
        }
    }

    /** Stops the connection's searches; nothing more is relayed. */
    public void closeConnection() {
        if (mImpl != null) {
            mImpl.destroy();
            mImpl = null;
        }
    }

    /** The keyword search of an open keyword connection, else null. */
    public IKeywordSearchConnection getKeywordSearchConnection() {
        return (mImpl instanceof IKeywordSearchConnection) ? (IKeywordSearchConnection) mImpl : null;
    }

    /** The POI search of an open POI connection, else null. */
    public IPOISearchConnection getPOISearchConnection() {
        return (mImpl instanceof IPOISearchConnection) ? (IPOISearchConnection) mImpl : null;
    }
}
