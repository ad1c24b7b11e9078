/*
 * Binds a search result row through the base adapter, except that a provider icon field is shown
 * only when the row's result comes from that field's provider.
 */
package com.melvera.SmartGPS.Search;

import android.content.Context;
import android.view.View;

import com.melvera.SmartGPS.POITypeManager;
import com.melvera.SmartGPS.ResourceProvider;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;

import java.util.EnumMap;
import java.util.Map;

/**
 * The search results list with the marks of the providers: a row shows the mark of the provider its
 * result comes from (Yelp, Foursquare or MenuMania), the others' marks hidden.
 */
public class SearchResultWithProviderIconAdapter extends SearchResultAdapter {

    /**
     * Maps each provider icon field to the provider name that the result's provider name is
     * compared with.
     */
    private static final Map<FieldName, String> PROVIDERS = new EnumMap<FieldName, String>(FieldName.class);

    static {
        PROVIDERS.put(FieldName.FIELD_YELP_PROVIDER_ICON, "Yelp");
        PROVIDERS.put(FieldName.FIELD_SQUARES_PROVIDER_ICON, "Foursquare");
        PROVIDERS.put(FieldName.FIELD_MENUMANIA_PROVIDER_ICON, "MenuMania");
    }

    public SearchResultWithProviderIconAdapter(Context context, POITypeManager poiTypeManager,
                                               ResourceProvider resourceProvider, int viewLayoutId,
                                               Map<FieldName, Integer> fields) {
        super(context, poiTypeManager, resourceProvider, viewLayoutId, fields);
    }

    @Override
    protected void bindView(int position, View v, FieldName field, ISearchResult item) {
        // Fields absent from the map give null and are bound by the base adapter as usual.
        String provider = PROVIDERS.get(field);
        if (provider == null) {
            super.bindView(position, v, field, item);
        } else {
            // The match ignores case; a non-matching icon is GONE rather than INVISIBLE, so it
            // takes no space in the row, and a null provider name hides every icon.
            v.setVisibility(provider.equalsIgnoreCase(item.getProviderName()) ? View.VISIBLE : View.GONE);
        }
    }
}
