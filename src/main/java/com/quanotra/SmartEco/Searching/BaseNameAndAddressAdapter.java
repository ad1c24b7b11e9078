package com.quanotra.SmartEco.Searching;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.List;
import java.util.Map;

/**
 * A list adapter of search results, found by the engine or stored: each shows its title (a
 * category its POI type's name), address (its place's formatted one without address lines),
 * distance from the search's origin in the app's units and icon (the marks of the providers a
 * result comes from are left to subclasses). getItem hands out retained results; getView releases
 * the one it binds.
 *
 * @param <T> the results
 */
public abstract class BaseNameAndAddressAdapter<T extends ISearchResult>
        extends BaseBindingAdapter<T, BaseNameAndAddressAdapter.FieldName> {

    /** The fields of a result that views show. */
    public enum FieldName {
        FIELD_TITLE,
        FIELD_ADDRESS,
        FIELD_DISTANCE,
        FIELD_ICON,
        FIELD_YELP_PROVIDER_ICON,
        FIELD_SQUARES_PROVIDER_ICON,
        FIELD_MENUMANIA_PROVIDER_ICON
    }

    protected final IPOITypeManager mPOITypeManager;
    protected final IResourceProvider mResourceProvider;

    public BaseNameAndAddressAdapter(Context context, IPOITypeManager poiTypeManager, IResourceProvider resourceProvider,
                                     int viewLayoutId, Map<FieldName, Integer> fields) {
        super(context, viewLayoutId, fields);
        mPOITypeManager = poiTypeManager;
        mResourceProvider = resourceProvider;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        try {
            return bindItem(position, item, convertView, parent);
        } finally {
            if (item != null) {
                item.release();
            }
        }
    }

    @Override
    protected void bindView(int position, View v, FieldName field, T item) {
        switch (field) {
            case FIELD_TITLE:
                ((TextView) v).setText((item.getType() == SearchResultType.SEARCH_RESULT_POI_CATEGORY)
                        ? mPOITypeManager.getName(item.getPOITypeIDs()) : item.getName());
                break;
            case FIELD_ADDRESS:
                List<String> lines = item.getAddressLines();
                ((TextView) v).setText((lines == null) ? formattedAddress(item) : TextUtils.join(", ", lines));
                break;
            case FIELD_DISTANCE:
                ((TextView) v).setText(UnitFormat.stringForDistance(item.getDistanceFromOrigin()));
                break;
            case FIELD_ICON:
                ((ImageView) v).setImageResource(mResourceProvider.getIcon(item.getPOITypeIDs(), item.getType()));
                break;
        }
    }

    /** The address of the result's place without its name, or "" without a place. */
    private static String formattedAddress(ISearchResult item) {
        Location location = item.getLocation();
        if (location == null) {
            return "";
        }
        FormattedAddress address = location.getFormattedAddressNoName(false);
        try {
            return address.joinAllFields();
        } finally {
            address.release();
            location.release();
        }
    }
}
