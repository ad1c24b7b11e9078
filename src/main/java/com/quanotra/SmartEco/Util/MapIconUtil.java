package com.quanotra.SmartEco.Util;

import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;

import java.util.List;

/**
 * The map icon of a place: its POI type's icon for a POI, the plain icon (POIIconType_UNKNOWN) for
 * other places (addresses, streets, towns) and for a POI of an unknown type.
 */
public final class MapIconUtil {

    private MapIconUtil() {
    }

    public static MapIconTypeInfo getMapIconType(SearchResultType searchResultType, List<Integer> poiTypeIDs,
                                                 IPOITypeManager poiTypeManager) {
        return new MapIconTypeInfo(searchResultType == SearchResultType.SEARCH_RESULT_POI
                ? poiTypeManager.getPOIIconType(poiTypeIDs) : POIIconType.POIIconType_UNKNOWN);
    }
}
