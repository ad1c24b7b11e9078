package com.melvera.SmartGPS;

import android.content.Context;

import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's drawables for places: a filling station's icon for a place of the petrol station
 * type, the POI icon for other places and categories, none for addresses, streets and towns.
 */
public class ResourceProvider implements IResourceProvider {

    private final POITypeManager mPOITypeManager;

    public ResourceProvider(POITypeManager poiTypeManager, Context context) {
        mPOITypeManager = poiTypeManager;
    }

    @Override
    public int getSquareIcon(int[] poiTypeIDs) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : poiTypeIDs) {
            ids.add(id);
        }
        return "PETROL_STATION".equals(mPOITypeManager.getIconTypeName(ids))
                ? R.drawable.adp_localdatapointresources_gasgeneric_icon : R.drawable.adp_locationiconprovider_poi_bkgr;
    }

    @Override
    public int getIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType) {
        if (searchResultType != SearchResultType.SEARCH_RESULT_POI
                && searchResultType != SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
            return 0;
        }
        int[] ids = new int[poiTypeIDs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = poiTypeIDs.get(i);
        }
        return getSquareIcon(ids);
    }
}
