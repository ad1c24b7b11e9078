package com.melvera.SmartGPS;

import android.content.SharedPreferences;

import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the places of the POI types that the user has not turned off in the settings
 * ("POIVisibility.POIIconType_" and the type's icon type; on until set); places of an unknown type
 * are shown. Also whether the user wants deals shown.
 */
public class PoiVisibilityProvider implements DataPointVisibilityProvider {

    private static final String VISIBILITY_PREFIX = "POIVisibility.POIIconType_";

    protected final SharedPreferences mSettings;
    private final POITypeManager mPOITypeManager;

    public PoiVisibilityProvider(SharedPreferences settings, POITypeManager poiTypeManager) {
        mSettings = settings;
        mPOITypeManager = poiTypeManager;
    }

    @Override
    public boolean isDataPointVisible(SearchDataPoint searchDataPoint) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : searchDataPoint.getPOITypeIDs()) {
            ids.add(id);
        }
        String iconType = mPOITypeManager.getIconTypeName(ids);
        return iconType == null || mSettings.getBoolean(VISIBILITY_PREFIX + iconType, true);
    }

    protected boolean areDealsVisible() {
        return mSettings.getBoolean("POIVisibility.ShowDeals", true);
    }
}
