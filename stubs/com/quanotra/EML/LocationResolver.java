package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;

/**
 * Stand-in for the engine's LocationResolver: makes Locations from positions and address parts,
 * and fixes from positions.
 */
public class LocationResolver {

    /** A Location at pos as given, not moved onto a road; the caller holds its reference. */
    public Location createUnsnappedLocation(GeographicCoord pos, IAddressComponents components,
                                            IKeyValuePairs keyValuePairs) {
        return new Location(pos, components, keyValuePairs);
    }

    /**
     * A fix at pos; with no roads to snap to, it stays at pos.
     *
     * @param speed metres a second
     * @param heading degrees clockwise from north, or -1 when unknown
     */
    public GPSLocation createGPSLocation(GeographicCoord pos, float speed, float heading) {
        return new GPSLocation(pos, speed, heading);
    }
}
