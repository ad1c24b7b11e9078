package com.quanotra.SmartEco.Searching;

import android.content.Context;

import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A list adapter of a search's result list, which it holds: the results that its filter
 * includes (all without one), in its sorter's order (the list's without one).
 */
public class SearchResultAdapter extends BaseNameAndAddressAdapter<ISearchResult> {

    /** Orders the results shown. */
    public interface SearchResultSort {
        int compare(ISearchResult lhs, ISearchResult rhs);
    }

    /** Picks the results shown. */
    public interface SearchResultFilter {
        boolean include(ISearchResult item);
    }

    private ISearchResultList mResults;
    private SearchResultSort mSorter;
    private SearchResultFilter mFilter;
    /** The list indices of the results shown, in order. */
    private final List<Integer> mShown = new ArrayList<Integer>();

    public SearchResultAdapter(Context context, IPOITypeManager poiTypeManager, IResourceProvider resourceProvider,
                               int viewLayoutId, Map<FieldName, Integer> fields) {
        super(context, poiTypeManager, resourceProvider, viewLayoutId, fields);
    }

    /** Shows these results (retaining them) in place of those before (released); null for none. */
    public void changeSearchResultList(ISearchResultList results) {
        if (results != null) {
            results.retain();
        }
        if (mResults != null) {
            mResults.release();
        }
        mResults = results;
        update();
    }

    /** The results shown, retained for the caller; null without any. */
    public ISearchResultList getSearchResultList() {
        if (mResults != null) {
            mResults.retain();
        }
        return mResults;
    }

    public SearchResultSort getSorter() {
        return mSorter;
    }

    public void setSorter(SearchResultSort sorter) {
        mSorter = sorter;
        update();
    }

    public SearchResultFilter getFilter() {
        return mFilter;
    }

    public void setFilter(SearchResultFilter filter) {
        mFilter = filter;
        update();
    }

    private void update() {
        mShown.clear();
        final List<ISearchResult> items = new ArrayList<ISearchResult>();
        for (int i = 0; mResults != null && i < mResults.getResultCount(); i++) {
            items.add(mResults.getResultItem(i));
            if (mFilter == null || mFilter.include(items.get(i))) {
                mShown.add(i);
            }
        }
        if (mSorter != null) {
            Collections.sort(mShown, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return mSorter.compare(items.get(lhs), items.get(rhs));
                }
            });
        }
        for (ISearchResult item : items) {
            item.release();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    /** The result shown at the position, retained for the caller. */
    @Override
    public ISearchResult getItem(int position) {
        return mResults.getResultItem(mShown.get(position));
    }
}
