package com.quanotra.SmartEco.Searching;

import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A result list over persisted results, in the order given. It holds a reference on each result,
 * given back when its own last reference is released.
 */
public class JavaSearchResultList implements ISearchResultList {
    private final ReferenceCount mRefCount = new ReferenceCount();
    protected final List<PersistenceSearchResult> mResults;

    /** Takes over the caller's references on the results. */
    public JavaSearchResultList(PersistenceSearchResult[] results) {
        mResults = new ArrayList<PersistenceSearchResult>(Arrays.asList(results));
    }

    @Override
    public int getResultCount() {
        return mResults.size();
    }

    @Override
    public ISearchResult getResultItem(int index) {
        mResults.get(index).retain();
        return mResults.get(index);
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        if (!mRefCount.release()) {
            for (PersistenceSearchResult result : mResults) {
                result.release();
            }
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
