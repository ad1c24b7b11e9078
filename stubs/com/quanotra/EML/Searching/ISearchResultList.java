package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

/**
 * Stand-in for the engine's ISearchResultList: the results of a search, in order.
 */
public interface ISearchResultList extends ReferenceCountable {

    int getResultCount();

    /** The result at this index, retained for the caller. */
    ISearchResult getResultItem(int index);
}
