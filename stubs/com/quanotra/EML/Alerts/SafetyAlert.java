package com.quanotra.EML.Alerts;

/**
 * Stand-in for the navigation engine's safety alert (the engine is not rebuilt here): so far only
 * its types, one for each alert the app's resources name, and TYPE_COUNT after them.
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
}
