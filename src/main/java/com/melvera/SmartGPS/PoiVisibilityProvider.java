package com.melvera.SmartGPS;

import android.content.SharedPreferences;

import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.Viewport.Map.POIIconVisibilityProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the places of the POI types that the user has not turned off in the settings
 * ("POIVisibility.POIIconType_" and the type's icon type; on until set); places of an unknown type
 * are shown; so are the map's own POI icons of those types. Also whether the user wants deals shown.
 */
public class PoiVisibilityProvider implements DataPointVisibilityProvider, POIIconVisibilityProvider {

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

    /** The map's own icons of a type, under the same setting as the type's places. */
    @Override
    public boolean get(POIIconType poiIconType) {
        return mSettings.getBoolean("POIVisibility." + poiIconType.name(), true);
    }

    protected boolean areDealsVisible() {
        return mSettings.getBoolean("POIVisibility.ShowDeals", true);
    }
}
