package com.cloudmade.mapsafe.api;

/**
 * Stand-in for CloudMade's Mapsafe Geometry: an item's shape as WKT text.
 */
public class Geometry {

    private final String mWkt;

    public Geometry(String wkt) {
        mWkt = wkt;
    }

    /** The WKT text, or null without a shape. */
    public String getWkt() {
        return mWkt;
    }
}
