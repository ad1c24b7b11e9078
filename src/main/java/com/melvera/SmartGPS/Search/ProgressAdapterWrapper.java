package com.melvera.SmartGPS.Search;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.SmartEco.Util.UnitFormat;

/**
 * Shows the rows of the adapter it wraps and, while the search runs (until its progress is
 * completed or aborted), a progress row below them saying how far around it has searched. The
 * progress row holds no item (getItem gives null) and can't be clicked; the wrapped adapter's
 * changes show at once.
 */
public class ProgressAdapterWrapper extends BaseAdapter {

    private final Context mContext;
    private final ListAdapter mAdapter;
    private final View mProgressView;
    private final TextView mProgressText;
    private SearchProgress mProgress;
    private float mDistance;

    /**
     * @param layoutId   the progress row's layout
     * @param textViewId the text view in it that shows the progress
     */
    public ProgressAdapterWrapper(Context context, ListAdapter adapter, int layoutId, int textViewId) {
        mContext = context;
        mAdapter = adapter;
        mProgressView = LayoutInflater.from(context).inflate(layoutId, null);
        mProgressText = (TextView) mProgressView.findViewById(textViewId);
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

    /** Null until the search first reports. */
    public SearchProgress getProgress() {
        return mProgress;
    }

    public void setProgress(SearchProgress progress) {
        mProgress = progress;
        notifyDataSetChanged();
    }

    /** @param distance the metres around its origin that the search has covered */
    public void setDistance(float distance) {
        mDistance = distance;
        notifyDataSetChanged();
    }

    private boolean isSearching() {
        return mProgress != SearchProgress.SearchProgressCompleted && mProgress != SearchProgress.SearchProgressAborted;
    }

    private boolean isProgressRow(int position) {
        return position >= mAdapter.getCount();
    }

    @Override
    public int getCount() {
        return mAdapter.getCount() + (isSearching() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isProgressRow(position) ? null : mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isProgressRow(position) ? -1 : mAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    /** The progress row is never handed to the wrapped adapter for reuse. */
    @Override
    public int getItemViewType(int position) {
        return isProgressRow(position) ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isProgressRow(position)) {
            return mAdapter.getView(position, convertView, parent);
        }
        mProgressText.setText(mDistance > 0
                ? mContext.getString(R.string.ID_SEARCH_PROGRESS_WITH_DISTANCE, UnitFormat.stringForDistance((long) mDistance))
                : mContext.getString(R.string.ID_SEARCH_PROGRESS));
        return mProgressView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !isSearching() && mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return !isProgressRow(position) && mAdapter.isEnabled(position);
    }
}
