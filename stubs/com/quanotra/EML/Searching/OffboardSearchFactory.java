package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapData;

import java.util.Collections;
import java.util.EnumSet;

/**
 * Stand-in for the native navigation engine's OffboardSearchFactory, which asks a geocoding server:
 * there is no server, so it searches the same map data as the on-board factory ({@link
 * MapDataSearch}) and marks its results with the provider {@link #PROVIDER}, whether or not it was
 * configured (configuring only sets its configuration).
 */
public class OffboardSearchFactory {

    public static final String PROVIDER = "Offboard";

    private final MapData mMapData;
    private volatile OffboardFactoryConfig mConfig;

    public OffboardSearchFactory(MapData mapData) {
        mMapData = mapData;
    }

    public void configure(OffboardFactoryConfig config) {
        mConfig = config;
    }

    /**
     * The results of the kinds asked for whose names match the keywords, the places among them
     * only of the category's POI types (any, without a category).
     */
    public SearchHandle createKeywordSearch(String keywords, GeographicCoord origin, int maxResults,
                                            SearchResult category, boolean searchAreas, boolean searchStreets,
                                            boolean searchPOIs, boolean restrictedToCountryOfOrigin) {
        EnumSet<SearchResultType> types = EnumSet.noneOf(SearchResultType.class);
        if (searchAreas) {
            types.add(SearchResultType.SEARCH_RESULT_AREA);
        }
        if (searchStreets) {
            types.add(SearchResultType.SEARCH_RESULT_STREET);
            types.add(SearchResultType.SEARCH_RESULT_HOUSE_NUMBER);
        }
        if (searchPOIs) {
            types.add(SearchResultType.SEARCH_RESULT_POI);
        }
        return new MapDataSearch(mMapData, keywords, origin, maxResults, types,
                MapDataSearch.categoriesOf(Collections.singletonList(category)), restrictedToCountryOfOrigin,
                false, MapDataSearch.provider(PROVIDER));
    }

    /** The keyword search of every kind: towns, streets, house numbers and places. */
    public SearchHandle createSpecialKeywordSearch(String keywords, GeographicCoord origin, int maxResults,
                                                   SearchResult category, boolean restrictedToCountryOfOrigin) {
        return createKeywordSearch(keywords, origin, maxResults, category, true, true, true,
                restrictedToCountryOfOrigin);
    }
}
