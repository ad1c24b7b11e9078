package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the points of a data point list, one a page: each in a view of its view type's layout (the
 * default layout, or one added), with its fields bound by the subclass. It holds its own
 * references on the points it shows; {@link #getItem} retains the point for the caller. Used on
 * the main thread.
 *
 * @param <T> the points
 * @param <F> the fields
 */
public abstract class LocalDataPointAdapter<T extends LocalDataPoint, F> extends BaseBindingAdapter<T, F> {

    private final LocalDataPointManager.ListType mListType;
    private final List<Integer> mLayouts = new ArrayList<Integer>();
    private final LocalDataPointList mList = new LocalDataPointList();

    public LocalDataPointAdapter(Context context, int defaultLayout, Map<F, Integer> fields,
                                 LocalDataPointManager.ListType listType) {
        super(context, defaultLayout, fields);
        mLayouts.add(defaultLayout);
        mListType = listType;
    }

    /** The list this adapter shows. */
    public LocalDataPointManager.ListType getListType() {
        return mListType;
    }

    /** Shows the points of the list (none for null) and its error. */
    public void setList(LocalDataPointList list) {
        mList.release();
        mList.setError(list != null && list.hasError());
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** The distances of the points shown have changed. */
    public void updateList() {
        notifyDataSetChanged();
    }

    protected boolean hasError() {
        return mList.hasError();
    }

    /** Adds a layout, returning its view type (the default layout's is 0). */
    protected int addLayout(int layoutId) {
        mLayouts.add(layoutId);
        return mLayouts.size() - 1;
    }

    /** Shows the distance's number (or, for the unit field, its unit) in the text view. */
    protected static void bindDistance(View v, int metres, boolean unit) {
        String[] parts = UnitFormat.stringForDistance(metres).split(" ", 2);
        ((TextView) v).setText(unit ? parts[1] : parts[0]);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /** The point, retained for the caller; null for a position that holds none (an empty square's). */
    @SuppressWarnings("unchecked")
    @Override
    public T getItem(int position) {
        if (position < 0 || position >= mList.size()) {
            return null;
        }
        T point = (T) mList.get(position);
        point.retain();
        return point;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mLayouts.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Integer layout = mLayouts.get(getItemViewType(position));
        View view = (convertView != null && layout.equals(convertView.getTag())) ? convertView
                : LayoutInflater.from(mContext).inflate(layout, parent, false);
        view.setTag(layout);
        T item = getItem(position);
        try {
            return bindItem(position, item, view, parent);
        } finally {
            item.release();
        }
    }
}
