package com.melvera.SmartGPS;

import android.content.SharedPreferences;

import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.Viewport.Map.POIIconVisibilityProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the places, and the map's POI icons, of the POI types that the user has not turned off in
 * the settings ("POIVisibility." and the type's POIIconType; on until set); places of an unknown
 * type are shown. Also whether the user wants deals shown. Its listeners are told when a
 * "POIVisibility." setting changes.
 */
public class PoiVisibilityProvider implements DataPointVisibilityProvider, POIIconVisibilityProvider {

    private static final String VISIBILITY_PREFIX = "POIVisibility.";

    protected final SharedPreferences mSettings;
    private final POITypeManager mPOITypeManager;
    private final List<OnChangeListener> mChangeListeners = new ArrayList<OnChangeListener>();
    /** Held here, as the settings hold their listeners weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
                    if (key != null && key.startsWith(VISIBILITY_PREFIX)) {
                        for (OnChangeListener listener : mChangeListeners) {
                            listener.onDataPointVisibilityChange();
                        }
                    }
                }
            };

    public PoiVisibilityProvider(SharedPreferences settings, POITypeManager poiTypeManager) {
        mSettings = settings;
        mPOITypeManager = poiTypeManager;
    }

    @Override
    public boolean isDataPointVisible(SearchDataPoint searchDataPoint) {
        POIIconType iconType = getPoiIconType(searchDataPoint);
        return iconType == POIIconType.POIIconType_UNKNOWN || get(iconType);
    }

    /** The engine's icon of the place's POI type. */
    public POIIconType getPoiIconType(SearchDataPoint searchDataPoint) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : searchDataPoint.getPOITypeIDs()) {
            ids.add(id);
        }
        return mPOITypeManager.getPOIIconType(ids);
    }

    @Override
    public boolean get(POIIconType poiIconType) {
        return mSettings.getBoolean(VISIBILITY_PREFIX + poiIconType.name(), true);
    }

    @Override
    public void addChangeListener(OnChangeListener listener) {
        if (mChangeListeners.isEmpty()) {
            mSettings.registerOnSharedPreferenceChangeListener(mSettingsListener);
        }
        mChangeListeners.add(listener);
    }

    protected boolean areDealsVisible() {
        return mSettings.getBoolean("POIVisibility.ShowDeals", true);
    }
}
