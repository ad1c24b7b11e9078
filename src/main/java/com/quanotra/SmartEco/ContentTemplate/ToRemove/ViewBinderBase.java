package com.quanotra.SmartEco.ContentTemplate.ToRemove;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.Map;

/**
 * Binds the fields of a search data point to the views of a layout by field name: a text field
 * shows the data point's value of the field's name.
 */
public class ViewBinderBase {
    protected final Context mContext;
    protected final int mLayoutId;
    /** The view id of each text field, by field name. */
    protected final Map<String, Integer> mTextFieldsMap;

    public ViewBinderBase(Context context, int layoutId, Map<String, Integer> textFieldsMap) {
        mContext = context;
        mLayoutId = layoutId;
        mTextFieldsMap = textFieldsMap;
    }

    /** Shows the item's value of fieldName in theView, when it is a text view. */
    public void bindView(SearchDataPoint item, View theView, String fieldName) {
        if (theView instanceof TextView) {
            ((TextView) theView).setText(DataUtils.getString(item, fieldName));
        }
    }
}
