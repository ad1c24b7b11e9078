package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;

/**
 * Stand-in for the native navigation engine's TrafficEvent: a traffic event of the map data, with
 * its id (its place in the map data), severity (0 to 3), position and description.
 */
public class TrafficEvent {

    public final long mID;
    public final int mSeverity;
    public final GeographicCoord mPosition;
    public final String mDescription;

    TrafficEvent(long id, int severity, GeographicCoord position, String description) {
        mID = id;
        mSeverity = severity;
        mPosition = position;
        mDescription = description;
    }
}
