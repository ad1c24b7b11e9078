package com.quanotra.SmartEco.Location;

/**
 * Makes the location source that {@link LocationProviderService} runs, anew each time the service
 * needs one (after a manual location is cancelled, the recorded creator makes a fresh source).
 */
public interface ILocationSourceCreator {

    LocationSource create();

    /**
     * The type of the locations that the created sources report.
     */
    LocationSourceType getType();

}
