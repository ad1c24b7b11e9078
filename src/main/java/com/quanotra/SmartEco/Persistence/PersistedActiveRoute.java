package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Navigation.RouteUserPreferences;

/**
 * A stored route: its destinations as a trip, how far along it is, its path and route options. A
 * shared route also has a flag for each destination, a sequence number and its update time.
 */
public class PersistedActiveRoute {
    public final int mCompletedWaypoints;
    public final PersistedTrip mDestinations;
    /** One flag for each destination, or null. */
    public final int[] mDestinationFlags;
    public final String mWKTEncodedPath;
    public final RouteUserPreferences.Preset mPresetRouteOptType;
    public final int mSequenceNumber;
    /** Milliseconds since 1970. */
    public final long mUpdateTime;

    public PersistedActiveRoute(int completedWaypoints, PersistedTrip destinations, int[] destinationFlags,
                                String wktEncodedPath, RouteUserPreferences.Preset presetRouteOptType,
                                int sequenceNumber, long updateTime) {
        mCompletedWaypoints = completedWaypoints;
        mDestinations = destinations;
        mDestinationFlags = destinationFlags;
        mWKTEncodedPath = wktEncodedPath;
        mPresetRouteOptType = presetRouteOptType;
        mSequenceNumber = sequenceNumber;
        mUpdateTime = updateTime;
    }

    /** A route without destination flags or sequence number. */
    public PersistedActiveRoute(int completedWaypoints, PersistedTrip destinations, String wktEncodedPath,
                                RouteUserPreferences.Preset presetRouteOptType, long updateTime) {
        this(completedWaypoints, destinations, null, wktEncodedPath, presetRouteOptType, 0, updateTime);
    }
}
