package com.quanotra.SmartEco.CloudMadeSync;

/** Synchronises the user's CloudMade data with the cloud. */
public interface ICloudMadeSynchroniser {

    /** Synchronises the Mapsafe store once. */
    void syncMapsafe() throws Exception;

    /** No synchronisation is made after this. */
    void destroy();
}
