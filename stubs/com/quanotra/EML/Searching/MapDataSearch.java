package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MapData;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the native navigation engine's search of its map data: the places (POIs), house
 * numbers, streets and towns whose names match the keywords, around an origin. It reports ring by
 * ring as it widens ({@link #RADII}); nothing beyond the last ring is found. Results come best
 * match first, then nearest (or nearest first): a name matches with rank 0 when it is the keywords,
 * 1 when it starts with them, 2 when a word of it does, 3 when it holds them anywhere; empty
 * keywords match every name with rank 0. As a geocoding server reads an address, only the keywords'
 * first comma-separated part is matched with the names; each later one must be the place's town, or
 * its words the place's postcode, state or country code ("1800 Market St, San Francisco, CA 94102").
 */
final class MapDataSearch extends SearchHandle {

    /** The metres around the origin searched in turn. */
    static final float[] RADII = {1000f, 5000f, 25000f, 125000f};

    /** Names the provider that a result found from a place is marked with. */
    interface Provider {
        String providerOf(MapData.Place place);
    }

    private final MapData mMapData;
    private final String mKeywords;
    /** The keywords' later comma-separated parts, not empty. */
    private final List<String> mArea = new ArrayList<String>();
    private final GeographicCoord mOrigin;
    private final int mMaxResults;
    private final EnumSet<SearchResultType> mTypes;
    private final Set<Integer> mCategories;
    private final boolean mRestrictedToCountryOfOrigin;
    private final boolean mNearestFirst;
    private final Provider mProvider;
    /** The fuel type that a place's fuel price is given for; none when null. */
    String mFuelType;

    /**
     * @param categories the POI type ids that places must have one of; empty for any
     */
    MapDataSearch(MapData mapData, String keywords, GeographicCoord origin, int maxResults,
                  EnumSet<SearchResultType> types, Set<Integer> categories, boolean restrictedToCountryOfOrigin,
                  boolean nearestFirst, Provider provider) {
        mMapData = mapData;
        String[] parts = ((keywords == null) ? "" : keywords.toLowerCase(Locale.ROOT)).split(",", -1);
        mKeywords = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].trim().isEmpty()) {
                mArea.add(parts[i].trim());
            }
        }
        mOrigin = new GeographicCoord(origin.getLatitude(), origin.getLongitude());
        mMaxResults = maxResults;
        mTypes = types;
        mCategories = categories;
        mRestrictedToCountryOfOrigin = restrictedToCountryOfOrigin;
        mNearestFirst = nearestFirst;
        mProvider = provider;
    }

    /** A provider that marks every result with this name. */
    static Provider provider(final String name) {
        return new Provider() {
            @Override
            public String providerOf(MapData.Place place) {
                return name;
            }
        };
    }

    /** The POI type ids of the categories given; none for null. */
    static Set<Integer> categoriesOf(List<SearchResult> categories) {
        Set<Integer> ids = new HashSet<Integer>();
        for (SearchResult category : categories) {
            if (category != null) {
                ids.addAll(category.getPOITypeIDs());
            }
        }
        return ids;
    }

    @Override
    void run(ISearchListener listener) {
        List<SearchResult> found = find();
        try {
            for (int ring = 0; ring < RADII.length; ring++) {
                if (isAborted()) {
                    report(listener, SearchProgress.SearchProgressAborted, (ring == 0) ? 0 : RADII[ring - 1],
                            Collections.<SearchResult>emptyList());
                    return;
                }
                List<SearchResult> within = new ArrayList<SearchResult>();
                for (SearchResult result : found) {
                    if (result.getDistanceFromOrigin() <= RADII[ring] && within.size() < mMaxResults) {
                        within.add(result);
                    }
                }
                report(listener, (ring == RADII.length - 1) ? SearchProgress.SearchProgressCompleted
                        : SearchProgress.SearchProgressContinuing, RADII[ring], within);
            }
        } finally {
            for (SearchResult result : found) {
                result.release();
            }
        }
    }

    /** Hands the listener a list of these results for the call. */
    static void report(ISearchListener listener, SearchProgress progress, float radius, List<SearchResult> results) {
        SearchResultList list = new SearchResultList(results);
        try {
            listener.onSearchProgress(progress, radius, list);
        } finally {
            list.release();
        }
    }

    /** Every match within the last ring, in order; the caller releases them. */
    private List<SearchResult> find() {
        List<SearchResult> results = new ArrayList<SearchResult>();
        String country = mRestrictedToCountryOfOrigin ? countryOfOrigin() : null;
        Set<String> seen = new HashSet<String>();
        for (MapData.Place place : mMapData.mPlaces) {
            if ((country != null && !country.equals(place.mCountryCode)) || !inArea(place)) {
                continue;
            }
            String address = (place.mHouseNumber + " " + place.mStreet).trim();
            if (mTypes.contains(SearchResultType.SEARCH_RESULT_POI) && inCategories(place)) {
                add(results, SearchResultType.SEARCH_RESULT_POI, "poi", place.mName, address, place);
            }
            if (mTypes.contains(SearchResultType.SEARCH_RESULT_HOUSE_NUMBER) && !place.mHouseNumber.isEmpty()
                    && !place.mStreet.isEmpty()) {
                add(results, SearchResultType.SEARCH_RESULT_HOUSE_NUMBER, "houseNumber", address, address, place);
            }
            if (mTypes.contains(SearchResultType.SEARCH_RESULT_STREET) && !place.mStreet.isEmpty()
                    && seen.add("street|" + place.mStreet + "|" + place.mCity)) {
                add(results, SearchResultType.SEARCH_RESULT_STREET, "street", place.mStreet, place.mStreet, place);
            }
            if (mTypes.contains(SearchResultType.SEARCH_RESULT_AREA) && !place.mCity.isEmpty()
                    && seen.add("town|" + place.mCity)) {
                add(results, SearchResultType.SEARCH_RESULT_AREA, "area", place.mCity, "", place);
            }
        }
        Collections.sort(results, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult a, SearchResult b) {
                int byRank = mNearestFirst ? 0 : Float.compare(a.getKeywordMatchRank(), b.getKeywordMatchRank());
                return (byRank != 0) ? byRank : a.getDistanceFromOrigin() - b.getDistanceFromOrigin();
            }
        });
        return results;
    }

    private boolean inCategories(MapData.Place place) {
        if (mCategories.isEmpty()) {
            return true;
        }
        for (int id : place.mPOITypeIds) {
            if (mCategories.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** Whether each later part of the keywords is the place's town, or its words its postcode, state or country code. */
    private boolean inArea(MapData.Place place) {
        for (String part : mArea) {
            if (part.equalsIgnoreCase(place.mCity)) {
                continue;
            }
            for (String word : part.split("\\s+")) {
                if (!word.equalsIgnoreCase(place.mPostcode) && !word.equalsIgnoreCase(place.mState)
                        && !word.equalsIgnoreCase(place.mCountryCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The country of the place nearest the origin; null without places. */
    private String countryOfOrigin() {
        String country = null;
        int nearest = Integer.MAX_VALUE;
        for (MapData.Place place : mMapData.mPlaces) {
            int distance = SearchResult.distance(mOrigin, place.mPosition);
            if (distance < nearest) {
                nearest = distance;
                country = place.mCountryCode;
            }
        }
        return country;
    }

    /** Rank of the name against the keywords; -1 when it does not match. */
    private float rank(String name) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (mKeywords.isEmpty() || lowerName.equals(mKeywords)) {
            return 0;
        } else if (lowerName.startsWith(mKeywords)) {
            return 1;
        } else if (lowerName.contains(" " + mKeywords)) {
            return 2;
        }
        return lowerName.contains(mKeywords) ? 3 : -1;
    }

    /** Adds the result named name at the place when the name matches and the place is in reach. */
    private void add(List<SearchResult> results, SearchResultType type, String typeName, String name, String address,
                     MapData.Place place) {
        float rank = rank(name);
        if (rank < 0 || SearchResult.distance(mOrigin, place.mPosition) > RADII[RADII.length - 1]) {
            return;
        }
        boolean isPOI = (type == SearchResultType.SEARCH_RESULT_POI);
        String provider = mProvider.providerOf(place);
        MutableAddressComponents components = new MutableAddressComponents();
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE, typeName);
        addIfGiven(components, AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET, address);
        addIfGiven(components, AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT,
                (type == SearchResultType.SEARCH_RESULT_AREA) ? "" : place.mCity);
        List<Integer> poiTypeIDs = new ArrayList<Integer>();
        MutableKeyValuePairs keyValuePairs = MutableKeyValuePairs.create();
        if (provider != null) {
            keyValuePairs.addValueForKey(provider, "provider");
        }
        if (isPOI) {
            StringBuilder ids = new StringBuilder();
            for (int id : place.mPOITypeIds) {
                poiTypeIDs.add(id);
                ids.append((ids.length() == 0) ? "" : ",").append(id);
            }
            addIfGiven(components, AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS, ids.toString());
            addIfGiven(components, AddressComponentType.ADDRESS_COMPONENT_TELEPHONE, place.mPhone);
            if (place.mRating != null) {
                keyValuePairs.addValueForKey(place.mRating.toString(), "rating");
            }
            if (!place.mUrl.isEmpty()) {
                keyValuePairs.addValueForKey(place.mUrl, "url");
            }
            if (!place.mUrlType.isEmpty()) {
                keyValuePairs.addValueForKey(place.mUrlType, "urltype");
            }
            if (place.mFuelPrice != null) {
                keyValuePairs.addValueForKey(place.mFuelPrice.toString(), "fuel_price");
                if (mFuelType != null) {
                    keyValuePairs.addValueForKey(mFuelType, "fuel_type");
                }
            }
        }
        results.add(new SearchResult(type, rank, poiTypeIDs, place.mPosition, mOrigin, components, keyValuePairs,
                provider));
    }

    private static void addIfGiven(MutableAddressComponents components, AddressComponentType type, String value) {
        if (!value.isEmpty()) {
            components.addComponent(type, value);
        }
    }
}
