package com.quanotra.SmartEco.MyPlace;

/**
 * What the My Places screens show.
 */
public final class MyPlacesConfiguration {

    /** Which lists the screens show, and of what. */
    public enum ConfigurationMode {
        /** The wishlist and the recent places, locations only (no saved trips). */
        CONFIG_MODE_NO_TRIPS
    }

    private MyPlacesConfiguration() {
    }
}
