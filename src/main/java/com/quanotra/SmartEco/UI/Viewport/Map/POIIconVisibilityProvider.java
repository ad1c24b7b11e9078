package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.POIIconType;

/**
 * Says which kinds of the map's own POI icons are shown.
 */
public interface POIIconVisibilityProvider {
    boolean get(POIIconType poiIconType);
}
