package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;

/**
 * Stand-in for the native navigation engine's TrafficEvent: a traffic event of the map data, with
 * its id (its place in the map data), severity (0 to 3), position and description, and the kind of
 * event the map draws its icon for, one for each severity.
 */
public class TrafficEvent {

    /** The kinds of traffic event the map has an icon for, from severity 0 to 3. */
    public enum EventType {
        EVENT_TYPE_MINOR,
        EVENT_TYPE_MODERATE,
        EVENT_TYPE_MAJOR,
        EVENT_TYPE_SEVERE
    }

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

    public EventType getEventType() {
        return EventType.values()[mSeverity];
    }
}
