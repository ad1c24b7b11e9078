package com.quanotra.SmartEco.MyPlace;

import android.content.Context;

import com.quanotra.SmartEco.MyPlace.Models.PreloadData;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.UI.IResourceProvider;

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

    /** The item at the position, retained for the caller; null outside the results. */
    @Override
    public PersistenceSearchResult getItem(int position) {
        PreloadData data = (mResults == null) ? null : mResults.getPreloadData(position);
        return (data == null) ? null : data.getSearchResult();
    }
}
