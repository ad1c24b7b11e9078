/*
 * Binds each field of a square from a found place. The title and brand fields both show the
 * place's name, and the two distance fields share one formatted distance. The deal label is shown
 * only when the place has a "deals" value. The image loads the place's "image" URL, or falls back
 * to the icon for its POI type IDs. The fuel price is formatted with its unit.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.RemoteImageView;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.Map;

/**
 * Shows the places of a search list in a square: name (or brand), distance, whether there is a
 * deal, the photo (else the icon of its POI types) and the fuel price.
 */
public class SearchDataPointAdapter extends SquareStatusAdapter<SearchDataPoint, SearchDataPointAdapter.FieldName> {

    /** The fields a square shows. */
    public enum FieldName {
        FIELD_TITLE,
        FIELD_DISTANCEUNIT,
        FIELD_DISTANCEVALUE,
        FIELD_DEAL,
        FIELD_IMAGE,
        FIELD_PRICE,
        FIELD_BRAND
    }

    public SearchDataPointAdapter(Context context, IResourceProvider res, int defaultListItemLayout,
                                  Map<FieldName, Integer> fieldViewIdMap, int settingsKey, int settingsDisabledValue,
                                  LocalDataPointManager.ListType type, EmptyViewResources emptyViewResources) {
        super(context, res, defaultListItemLayout, fieldViewIdMap, settingsKey, settingsDisabledValue, type,
                emptyViewResources);
    }

    @Override
    protected void bindView(int position, View v, FieldName field, SearchDataPoint item) {
        switch (field) {
            case FIELD_TITLE:
            case FIELD_BRAND:
                ((TextView) v).setText(item.getName());
                break;
            // Both fields format the same metres: bindDistance splits the formatted text at its
            // first space, the value field taking the part before it and the unit field the part
            // after.
            case FIELD_DISTANCEVALUE:
            case FIELD_DISTANCEUNIT:
                bindDistance(v, item.getDistance(), field == FieldName.FIELD_DISTANCEUNIT);
                break;
            case FIELD_DEAL:
                ((TextView) v).setText(R.string.ID_SETTINGS_CONTENT_SHOW_DEALS);
                // The label's text is fixed, so only its visibility depends on the place.
                v.setVisibility(item.hasDeal() ? View.VISIBLE : View.GONE);
                break;
            case FIELD_IMAGE:
                String url = DataUtils.getString(item, "image");
                RemoteImageView image = (RemoteImageView) v;
                image.setUrl(url, false);
                // With no URL, the icon chosen for the place's POI types replaces the photo and
                // the view is made visible.
                if (url == null) {
                    image.setImageResource(mResourceProvider.getSquareIcon(item.getPOITypeIDs()));
                    image.setVisibility(View.VISIBLE);
                }
                break;
            case FIELD_PRICE:
                // A missing price leaves the text empty. A present one must parse as a float, and
                // is shown with the unit read from "fuel_price_unit".
                String price = DataUtils.getString(item, "fuel_price");
                ((TextView) v).setText((price == null) ? ""
                        : UnitFormat.stringForGasPrice(Float.parseFloat(price), item.getValueForKey("fuel_price_unit")));
                break;
        }
    }
}
