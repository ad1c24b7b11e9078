package com.quanotra.EML.Navigation;

/**
 * Stand-in for the engine's RouteUserPreferences: how a route is to be calculated.
 */
public class RouteUserPreferences {

    /** The route options a user picks from. Stored by ordinal: keep the order. */
    public enum Preset {
        PRESET_CAR_FASTEST,
        PRESET_CAR_SHORTEST,
        PRESET_AVOID_FREEWAYS,
        PRESET_PEDESTRIAN
    }
}
