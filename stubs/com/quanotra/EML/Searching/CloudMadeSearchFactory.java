package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.MapData;

import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for the native navigation engine's CloudMadeSearchFactory, which asks CloudMade's
 * online place providers: there is no server, so it searches the places of the same map data
 * ({@link MapDataSearch}) and marks its results with the provider that its constraints name
 * ("provider"), else {@link #PROVIDER}. The map data holds one fuel price a place: it is given for
 * the fuel type that the constraints ask for ("fuel_type").
 */
public class CloudMadeSearchFactory {

    public static final String PROVIDER = "CloudMade";

    private final MapData mMapData;

    public CloudMadeSearchFactory(MapData mapData) {
        mMapData = mapData;
    }

    /**
     * The places whose names match the keywords, only of the categories' POI types (any, with
     * none), best match first or, with nearestFirst, nearest first.
     */
    public SearchHandle createKeywordSearch(GeographicCoord origin, String keywords, int maxResults,
                                            IKeyValuePairs constraints, List<SearchResult> categories,
                                            boolean nearestFirst) {
        String provider = (constraints == null) ? null : constraints.valueForKeyAtIndex("provider", 0);
        MapDataSearch search = new MapDataSearch(mMapData, keywords, origin, maxResults,
                EnumSet.of(SearchResultType.SEARCH_RESULT_POI), MapDataSearch.categoriesOf(categories), false,
                nearestFirst, MapDataSearch.provider((provider == null) ? PROVIDER : provider));
        search.mFuelType = (constraints == null) ? null : constraints.valueForKeyAtIndex("fuel_type", 0);
        return search;
    }
}
