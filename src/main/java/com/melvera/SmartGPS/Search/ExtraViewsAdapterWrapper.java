package com.melvera.SmartGPS.Search;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.List;

/**
 * Shows extra rows, the given views, above the rows of the adapter it wraps. An extra row holds no
 * item (getItem gives null) but can be clicked; the wrapped adapter's changes show at once.
 */
public class ExtraViewsAdapterWrapper extends BaseAdapter {

    private final ListAdapter mAdapter;
    private final List<View> mExtraViews;

    public ExtraViewsAdapterWrapper(ListAdapter adapter, List<View> extraViews) {
        mAdapter = adapter;
        mExtraViews = extraViews;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    private boolean isExtra(int position) {
        return position < mExtraViews.size();
    }

    @Override
    public int getCount() {
        return mExtraViews.size() + mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isExtra(position) ? null : mAdapter.getItem(position - mExtraViews.size());
    }

    @Override
    public long getItemId(int position) {
        return isExtra(position) ? -1 : mAdapter.getItemId(position - mExtraViews.size());
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    /** The extra views are never handed to the wrapped adapter for reuse. */
    @Override
    public int getItemViewType(int position) {
        return isExtra(position) ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - mExtraViews.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return isExtra(position) ? mExtraViews.get(position)
                : mAdapter.getView(position - mExtraViews.size(), convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return isExtra(position) || mAdapter.isEnabled(position - mExtraViews.size());
    }
}
