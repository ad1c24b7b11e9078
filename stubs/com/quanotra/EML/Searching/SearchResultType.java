package com.quanotra.EML.Searching;

/**
 * Stand-in for the engine's SearchResultType: what kind of place a search result is.
 */
public enum SearchResultType {
    SEARCH_RESULT_UNDEFINED,
    SEARCH_RESULT_AREA,
    SEARCH_RESULT_STREET,
    SEARCH_RESULT_HOUSE_NUMBER,
    SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT,
    SEARCH_RESULT_INTERSECTION,
    SEARCH_RESULT_POI,
    SEARCH_RESULT_POI_CATEGORY
}
