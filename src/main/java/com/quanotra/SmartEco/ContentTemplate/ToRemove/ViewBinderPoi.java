/*
 * Fills one view of a point-of-interest list row from a SearchDataPoint, choosing what to do by
 * the field name the view is bound to. Five names are matched here, ignoring case. Any other name
 * goes to the base binder, which was built from the context, layout and text-field map passed to
 * the constructor.
 */
package com.quanotra.SmartEco.ContentTemplate.ToRemove;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Map;

public class ViewBinderPoi extends ViewBinderBase {
    /**
     * Turns a point's type ids into the square icon used for the poitype field.
     */
    protected final IResourceProvider mResourceProvider;

    public ViewBinderPoi(IResourceProvider resourceProvider, Context context, int layoutId, Map<String, Integer> textFieldsMap) {
        super(context, layoutId, textFieldsMap);
        mResourceProvider = resourceProvider;
    }

    public static final String FIELD_COMMENTS = "total_reviews";
    public static final String FIELD_DEALS = "deals";
    public static final String FIELD_IMAGE = "image";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_POITYPE = "poitype";

    /**
     * Binds a View (field) with name fieldName to some data.
     */
    @Override
    public void bindView(SearchDataPoint item, View theView,
            String fieldName) {
        // Each branch casts the view to the widget type its field expects, so binding one of these
        // names to another widget type throws ClassCastException.
        if (fieldName.equalsIgnoreCase(FIELD_COMMENTS)) {
            ((TextView) theView).setText(DataUtils.getString(item, FIELD_COMMENTS));
        }
        else if (fieldName.equalsIgnoreCase(FIELD_DEALS)) {
        	// Deals are shown whenever the key is present, regardless of its value
        	boolean hasDeals = item.doesKeyExist(FIELD_DEALS);
            theView.setVisibility (hasDeals ? View.VISIBLE : View.GONE);
        }
        else if (fieldName.equalsIgnoreCase(FIELD_IMAGE)) {
            String url = DataUtils.getString(item, FIELD_IMAGE);
            // When a URL is present, only the URL is logged and the view keeps its current
            // visibility. When there is no URL, the view is removed from the layout.
            if (url != null) {
                Logger.i("ViewBinderPoi", "online image url:" + url);
            } else {
                theView.setVisibility(View.GONE);
            }
        }
        else if (fieldName.equalsIgnoreCase(FIELD_PHONE)) {
            // The phone number is read from the point's address components rather than from a data
            // key, so FIELD_PHONE is only used for matching the field name.
            String phoneNum = item.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
            ((TextView) theView).setText(phoneNum);
        }
        else if (fieldName.equalsIgnoreCase(FIELD_POITYPE)) {
            int[] typeIds = item.getPOITypeIDs();
            ((ImageView) theView).setImageResource(mResourceProvider.getSquareIcon(typeIds));
        }
        else {
            // Names not matched above, including the base text fields, are bound by the base
            // class.
            super.bindView(item, theView, fieldName);
        }
    }
}
