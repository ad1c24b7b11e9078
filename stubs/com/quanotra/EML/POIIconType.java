package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's POIIconType: the kinds of POI icon the map draws, one for each
 * icon type of the app's POI types (poitypes.txt), UNKNOWN before them and NUM (the count) after them.
 */
public enum POIIconType {
    POIIconType_UNKNOWN,
    POIIconType_PETROL_STATION,
    POIIconType_PARKING,
    POIIconType_RESTAURANT,
    POIIconType_COFFEE_SHOP,
    POIIconType_SHOP,
    POIIconType_AIRPORT,
    POIIconType_NUM
}
