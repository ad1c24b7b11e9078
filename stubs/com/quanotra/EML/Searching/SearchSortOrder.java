package com.quanotra.EML.Searching;

/**
 * Stand-in for the native navigation engine's SearchSortOrder: how a combined search orders the
 * results of its searches.
 */
public enum SearchSortOrder {
    /** The results of each search in turn, each in its own order. */
    SORT_NONE
}
