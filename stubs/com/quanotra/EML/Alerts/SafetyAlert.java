package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;

/**
 * Stand-in for the navigation engine's safety alert (the engine is not rebuilt here): a point of
 * the map data that warns of a camera, a check or a hazard, with its type (one for each alert the
 * app's resources name, and TYPE_COUNT after them), its id, position and the speed limit signed
 * there.
 */
public class SafetyAlert {

    /** What the alert warns of. */
    public enum Type {
        TYPE_SPEED_FIXED,
        TYPE_SPEED_MOBILE,
        TYPE_SPEED_KNOWN_MOBILE,
        TYPE_SPEED_AVERAGE,
        TYPE_SPEED_TRAP,
        TYPE_SPEED_CHECK,
        TYPE_SPEED_BUMP,
        TYPE_RED_LIGHT,
        TYPE_RED_LIGHT_AND_SPEED,
        TYPE_SCHOOL_ZONE,
        TYPE_RAILROAD_CROSSING,
        TYPE_COUNT
    }

    public final long mID;
    public final Type mType;
    public final GeographicCoord mPosition;
    /** km/h; null where none is signed. */
    public final Integer mSpeedLimit;

    public SafetyAlert(long id, Type type, GeographicCoord position, Integer speedLimit) {
        mID = id;
        mType = type;
        mPosition = position;
        mSpeedLimit = speedLimit;
    }
}
