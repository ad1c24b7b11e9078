package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;

/**
 * Stand-in for the engine's LocationResolver: makes Locations from positions and address parts.
 */
public class LocationResolver {

    /** A Location at pos as given, not moved onto a road; the caller holds its reference. */
    public Location createUnsnappedLocation(GeographicCoord pos, IAddressComponents components,
                                            IKeyValuePairs keyValuePairs) {
        return new Location(pos, components, keyValuePairs);
    }
}
