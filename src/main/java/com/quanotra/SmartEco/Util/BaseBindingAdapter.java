package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * A list adapter that shows each item in a view of one layout, binding each field of the item
 * to the view that the field map names for it.
 *
 * @param <T> the items
 * @param <F> the fields
 */
public abstract class BaseBindingAdapter<T, F> extends BaseAdapter {

    protected final Context mContext;
    private final int mViewLayoutId;
    private final Map<F, Integer> mFields;

    public BaseBindingAdapter(Context context, int viewLayoutId, Map<F, Integer> fields) {
        mContext = context;
        mViewLayoutId = viewLayoutId;
        mFields = new HashMap<F, Integer>(fields);
    }

    @Override
    public abstract T getItem(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindItem(position, getItem(position), convertView, parent);
    }

    /** The view (convertView, or a new one of the layout) with each field of the item bound. */
    protected View bindItem(int position, T item, View convertView, ViewGroup parent) {
        View view = (convertView != null) ? convertView
                : LayoutInflater.from(mContext).inflate(mViewLayoutId, parent, false);
        for (Map.Entry<F, Integer> field : mFields.entrySet()) {
            View fieldView = view.findViewById(field.getValue());
            if (fieldView != null) {
                bindView(position, fieldView, field.getKey(), item);
            }
        }
        return view;
    }

    /** Shows the item's field in its view. */
    protected abstract void bindView(int position, View v, F field, T item);
}
