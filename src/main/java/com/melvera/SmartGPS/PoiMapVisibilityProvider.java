/*
 * Decides whether a search result is shown on the map: nothing is visible unless the
 * "POIVisibility.ShowBubblesOnMap" preference is on. Then a point is shown if the base visibility
 * rules allow it, or if it has a deal while deals are visible.
 */
package com.melvera.SmartGPS;

import android.content.SharedPreferences;

import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

final public class PoiMapVisibilityProvider extends PoiVisibilityProvider {

	public PoiMapVisibilityProvider(SharedPreferences settings,
			POITypeManager poiTypeManager) {
		super(settings, poiTypeManager);
	}

	@Override
	public boolean isDataPointVisible(SearchDataPoint searchDataPoint) {
		final boolean showBubblesOnMap = mSettings.getBoolean(
				"POIVisibility.ShowBubblesOnMap", false);
		boolean result = false; 
		if (showBubblesOnMap) {
			result = super.isDataPointVisible(searchDataPoint);
			
			// points with deals are also shown when deals are visible
			final boolean isDeal = searchDataPoint.hasDeal();
			final boolean dealsFlag = areDealsVisible();
			result = result || (dealsFlag && isDeal);
		}
		return result;
	}
}
