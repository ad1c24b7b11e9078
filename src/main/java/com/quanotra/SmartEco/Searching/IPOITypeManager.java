package com.quanotra.SmartEco.Searching;

import com.quanotra.EML.POIIconType;

import java.util.List;

/**
 * The app's POI types, named and ordered for display, looked up by a place's or category's POI
 * type ids.
 */
public interface IPOITypeManager {

    /** Where the type goes in a list of types: lower first. */
    int getSortKey(List<Integer> poiTypeIDs);

    String getName(List<Integer> poiTypeIDs);

    /** The engine's icon of the type; POIIconType_UNKNOWN for an unknown type. */
    POIIconType getPOIIconType(List<Integer> poiTypeIDs);
}
