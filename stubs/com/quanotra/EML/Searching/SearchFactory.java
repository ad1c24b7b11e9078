package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapData;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the native navigation engine's on-board SearchFactory: keyword searches of the map
 * data around a session's origin ({@link MapDataSearch}), the list of the map data's POI
 * categories, and searches combined in turn or with their duplicates merged. A result is marked
 * with its place's provider, else with the provider that the configuration names for the map the
 * place lies in, else with the default provider.
 */
public class SearchFactory {

    private final MapData mMapData;
    private final Map<String, String> mMapProviders = new HashMap<String, String>();
    private String mDefaultProvider;

    private final MapDataSearch.Provider mProvider = new MapDataSearch.Provider() {
        @Override
        public String providerOf(MapData.Place place) {
            if (!place.mProvider.isEmpty()) {
                return place.mProvider;
            }
            synchronized (SearchFactory.this) {
                for (MapData.MapArea map : mMapData.mMaps) {
                    String provider = mMapProviders.get(map.mName);
                    if (provider != null && contains(map, place.mPosition)) {
                        return provider;
                    }
                }
                return mDefaultProvider;
            }
        }
    };

    public SearchFactory(MapData mapData) {
        mMapData = mapData;
    }

    private static boolean contains(MapData.MapArea map, GeographicCoord position) {
        return position.getLatitude() >= map.mSouthWest.getLatitude()
                && position.getLatitude() <= map.mNorthEast.getLatitude()
                && position.getLongitude() >= map.mSouthWest.getLongitude()
                && position.getLongitude() <= map.mNorthEast.getLongitude();
    }

    /** Takes the providers that results are marked with. */
    public synchronized void configure(SearchFactoryParams params) {
        mDefaultProvider = params.mDefaultProvider;
        mMapProviders.clear();
        for (int i = 0; i < Math.min(params.mMapNames.size(), params.mProviderNames.size()); i++) {
            mMapProviders.put(params.mMapNames.get(i), params.mProviderNames.get(i));
        }
    }

    public SearchSession createSearchSessionKeyword(GeographicCoord origin) {
        return new SearchSession(origin);
    }

    /**
     * The results of the kinds asked for whose names match the keywords, the places among them
     * only of the category's POI types (any, without a category).
     */
    public SearchHandle createKeywordSearch(String keywords, int maxResults, SearchSession session,
                                            SearchResult category, boolean searchAreas, boolean searchStreets,
                                            boolean searchHouseNumbers, boolean searchPOIs) {
        EnumSet<SearchResultType> types = EnumSet.noneOf(SearchResultType.class);
        if (searchAreas) {
            types.add(SearchResultType.SEARCH_RESULT_AREA);
        }
        if (searchStreets) {
            types.add(SearchResultType.SEARCH_RESULT_STREET);
        }
        if (searchHouseNumbers) {
            types.add(SearchResultType.SEARCH_RESULT_HOUSE_NUMBER);
        }
        if (searchPOIs) {
            types.add(SearchResultType.SEARCH_RESULT_POI);
        }
        return new MapDataSearch(mMapData, keywords, session.mOrigin, maxResults, types,
                MapDataSearch.categoriesOf(Collections.singletonList(category)),
                session.mRestrictedToCountryOfOrigin, false, mProvider);
    }

    /** The keyword search of every kind: towns, streets, house numbers and places. */
    public SearchHandle createSpecialKeywordSearch(String keywords, int maxResults, SearchSession session,
                                                   SearchResult category) {
        return createKeywordSearch(keywords, maxResults, session, category, true, true, true, true);
    }

    /** One result of type SEARCH_RESULT_POI_CATEGORY for each POI type id of the map data's places. */
    public SearchHandle createPOICategorySearch() {
        return new SearchHandle() {
            @Override
            void run(ISearchListener listener) {
                if (isAborted()) {
                    MapDataSearch.report(listener, SearchProgress.SearchProgressAborted, 0,
                            Collections.<SearchResult>emptyList());
                    return;
                }
                Set<Integer> ids = new TreeSet<Integer>();
                for (MapData.Place place : mMapData.mPlaces) {
                    for (int id : place.mPOITypeIds) {
                        ids.add(id);
                    }
                }
                List<SearchResult> categories = new ArrayList<SearchResult>();
                for (int id : ids) {
                    categories.add(new SearchResult(SearchResultType.SEARCH_RESULT_POI_CATEGORY, 0,
                            Collections.singletonList(id), null, null, new MutableAddressComponents(),
                            MutableKeyValuePairs.create(), null));
                }
                MapDataSearch.report(listener, SearchProgress.SearchProgressCompleted, 0, categories);
                for (SearchResult category : categories) {
                    category.release();
                }
            }
        };
    }

    /**
     * The searches run one after another: each report holds the results of the searches done
     * followed by those of the one running, at most maxResults. With SORT_NONE each keeps its
     * order. Holds a reference on each search.
     */
    public SearchHandle createSequentialSearch(List<SearchHandle> searches, final int maxResults,
                                               SearchSortOrder sortOrder) {
        final List<SearchHandle> held = new ArrayList<SearchHandle>(searches);
        for (SearchHandle search : held) {
            search.retain();
        }
        return new SearchHandle() {
            @Override
            void run(final ISearchListener listener) {
                final List<SearchResult> done = new ArrayList<SearchResult>();
                final boolean[] completed = {held.isEmpty()};
                try {
                    for (int i = 0; i < held.size() && !isAborted(); i++) {
                        final boolean lastSearch = (i == held.size() - 1);
                        held.get(i).run(new ISearchListener() {
                            @Override
                            public void onSearchProgress(SearchProgress progress, float radius, SearchResultList results) {
                                if (progress == SearchProgress.SearchProgressAborted) {
                                    return;
                                }
                                List<SearchResult> combined = new ArrayList<SearchResult>(done);
                                combined.addAll(results.getResults());
                                combined = combined.subList(0, Math.min(maxResults, combined.size()));
                                completed[0] = lastSearch && (progress == SearchProgress.SearchProgressCompleted);
                                MapDataSearch.report(listener, completed[0] ? SearchProgress.SearchProgressCompleted
                                        : SearchProgress.SearchProgressContinuing, radius, combined);
                                if (progress == SearchProgress.SearchProgressCompleted) {
                                    for (SearchResult result : results.getResults()) {
                                        result.retain();
                                        done.add(result);
                                    }
                                }
                            }
                        });
                    }
                    if (!completed[0]) {
                        MapDataSearch.report(listener, isAborted() ? SearchProgress.SearchProgressAborted
                                : SearchProgress.SearchProgressCompleted, 0,
                                done.subList(0, Math.min(maxResults, done.size())));
                    }
                } finally {
                    for (SearchResult result : done) {
                        result.release();
                    }
                }
            }

            @Override
            public void abort() {
                super.abort();
                for (SearchHandle search : held) {
                    search.abort();
                }
            }

            @Override
            void released() {
                for (SearchHandle search : held) {
                    search.release();
                }
            }
        };
    }

    /**
     * The search's reports with, when mergeDuplicates is set, each result left out that repeats
     * an earlier one of the report: the same kind and name (ignoring case) within 100 m. Holds a
     * reference on the search.
     */
    public SearchHandle createMergedSearch(final SearchHandle search, final boolean mergeDuplicates) {
        search.retain();
        return new SearchHandle() {
            @Override
            void run(final ISearchListener listener) {
                search.run(new ISearchListener() {
                    @Override
                    public void onSearchProgress(SearchProgress progress, float radius, SearchResultList results) {
                        List<SearchResult> merged = new ArrayList<SearchResult>();
                        for (SearchResult result : results.getResults()) {
                            if (!mergeDuplicates || !repeats(result, merged)) {
                                merged.add(result);
                            }
                        }
                        MapDataSearch.report(listener, progress, radius, merged);
                    }
                });
            }

            @Override
            public void abort() {
                super.abort();
                search.abort();
            }

            @Override
            void released() {
                search.release();
            }
        };
    }

    private static boolean repeats(SearchResult result, List<SearchResult> earlier) {
        GeographicCoord position = new GeographicCoord();
        GeographicCoord earlierPosition = new GeographicCoord();
        for (SearchResult other : earlier) {
            if (other.getType() == result.getType() && String.valueOf(other.getName()).equalsIgnoreCase(result.getName())
                    && (!result.getPosition(position) || !other.getPosition(earlierPosition)
                    || SearchResult.distance(position, earlierPosition) <= 100)) {
                return true;
            }
        }
        return false;
    }
}
