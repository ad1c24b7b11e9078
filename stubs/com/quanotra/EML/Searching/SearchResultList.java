package com.quanotra.EML.Searching;

import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native navigation engine's SearchResultList: the results of a search, in order,
 * each held by the list. Reference counted; the creator holds the first reference.
 */
public class SearchResultList implements ISearchResultList {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final List<SearchResult> mResults;

    /** Retains each result. */
    SearchResultList(List<SearchResult> results) {
        mResults = new ArrayList<SearchResult>(results);
        for (SearchResult result : mResults) {
            result.retain();
        }
    }

    /** The results, still held by the list. */
    List<SearchResult> getResults() {
        return Collections.unmodifiableList(mResults);
    }

    @Override
    public int getResultCount() {
        return mResults.size();
    }

    @Override
    public SearchResult getResultItem(int index) {
        SearchResult result = mResults.get(index);
        result.retain();
        return result;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the results. */
    @Override
    public void release() {
        boolean released;
        synchronized (this) {
            released = !mRefCount.release();
        }
        if (released) {
            for (SearchResult result : mResults) {
                result.release();
            }
        }
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
