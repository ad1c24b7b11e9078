package com.quanotra.SmartEco.MyPlace;

import android.content.Context;

import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.MyPlace.Models.PreloadData;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.MapIconUtil;

import java.util.List;
import java.util.Map;

/**
 * A list adapter of the results of a My Places list search, which it holds.
 */
public class MyPlacesItemAdapter extends BaseNameAndAddressAdapter<PersistenceSearchResult> {

    private MyPlacesPersistenceResults mResults;

    public MyPlacesItemAdapter(Context context, IPOITypeManager poiTypeManager, IResourceProvider resourceProvider,
                               int viewLayoutId, Map<FieldName, Integer> fields) {
        super(context, poiTypeManager, resourceProvider, viewLayoutId, fields);
    }

    /** Shows these results (retaining them) in place of those before (released); null for none. */
    public void changeResults(MyPlacesPersistenceResults results) {
        if (results != null) {
            results.retain();
        }
        if (mResults != null) {
            mResults.release();
        }
        mResults = results;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mResults == null) ? 0 : mResults.getResultCount();
    }

    /** The map icon of a saved place: a place saved with POI types shows as a POI of those types. */
    public MapIconTypeInfo getMapIconType(PersistenceSearchResult data) {
        List<Integer> poiTypeIDs = data.getPOITypeIDs();
        return MapIconUtil.getMapIconType(poiTypeIDs.isEmpty() ? data.getType() : SearchResultType.SEARCH_RESULT_POI,
                poiTypeIDs, mPOITypeManager);
    }

    /** The item at the position, retained for the caller; null outside the results. */
    @Override
    public PersistenceSearchResult getItem(int position) {
        PreloadData data = (mResults == null) ? null : mResults.getPreloadData(position);
        return (data == null) ? null : data.getSearchResult();
    }
}
