package com.quanotra.EML.Navigation;

/**
 * Stand-in for the engine's RouteUserPreferences: how a route is to be calculated.
 */
public class RouteUserPreferences {

    /**
     * The route options a user picks from, each with the speed at which the stand-in times its
     * routes. Stored by ordinal: keep the order.
     */
    public enum Preset {
        PRESET_CAR_FASTEST(25.0),
        PRESET_CAR_SHORTEST(20.0),
        PRESET_AVOID_FREEWAYS(15.0),
        PRESET_PEDESTRIAN(1.4);

        /** Metres a second. */
        public final double mSpeed;

        Preset(double speed) {
            mSpeed = speed;
        }
    }

    public Preset mPreset = Preset.PRESET_CAR_FASTEST;
}
