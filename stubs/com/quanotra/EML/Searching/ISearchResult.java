package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;

import java.util.List;

/**
 * Stand-in for the engine's ISearchResult: a place found by a search, with where it lies from the
 * search's origin.
 */
public interface ISearchResult extends INameAndAddress, IKeyValuePairs {

    /** Sets pos to the result's position; false, leaving pos alone, without one. */
    boolean getPosition(GeographicCoord pos);

    SearchResultType getType();

    /** The result as a Location, retained for the caller, or null. */
    Location getLocation();

    /** Metres from the search's origin. */
    int getDistanceFromOrigin();

    /** Metres of detour from the route searched along. */
    int getDetourDistance();

    /** Sets pos to the search's origin; false without one. */
    boolean getOriginPosition(GeographicCoord pos);

    List<String> getAddressLines();

    String getProviderName();

    /** How well the result matches the keywords searched for: 0 best, larger worse. */
    float getKeywordMatchRank();

    /** The POI type ids of the place or category; empty for others. */
    List<Integer> getPOITypeIDs();

    /** The key's value at this index (keys as "rating", "provider", "url"), or null. */
    String valueForKeyAtIndex(String key, long index);
}
