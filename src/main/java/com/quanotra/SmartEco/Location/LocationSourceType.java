package com.quanotra.SmartEco.Location;

/**
 * Kind of source a location comes from. Its ordinal crosses the binder between
 * {@link LocationProviderService} and {@link WrappedLocationManager}, so the order is fixed.
 */
public enum LocationSourceType {
    /** The phone's or the car's GPS, or a replayed GPS log. */
    GPS,
    /** A location the user set by hand. */
    MANUAL
}
