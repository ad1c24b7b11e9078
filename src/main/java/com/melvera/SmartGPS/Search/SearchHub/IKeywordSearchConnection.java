package com.melvera.SmartGPS.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;

/**
 * A connection's keyword search: one search at a time, a newer request replacing an older one,
 * whose results go to the subscribed listeners as they come.
 */
public interface IKeywordSearchConnection {

    /**
     * Searches for the keywords around searchCenter: the places of the category only when filter
     * (a category result) is given, every kind of result without one.
     */
    void enqueueSearch(String keywords, GeographicCoord searchCenter, SearchResult filter,
                       boolean restrictedToCountryOfOrigin);

    /** Drops the waiting search and stops the running one. */
    void cancelSearch();

    void subscribeToResults(SearchConnection.ISearchResultListener listener);

    void unsubscribeFromResults(SearchConnection.ISearchResultListener listener);
}
