package com.quanotra.SmartEco.EngineManager.EngineService;

/**
 * Keeps the last GPS fix across runs, so that the location service has a position to start from
 * until a new fix arrives. Each app keeps it in its own store (the phone app in its preferences).
 */
public abstract class LastGPSFixManager {

    public abstract double getLatitude();

    public abstract double getLongitude();

    /** Keeps a new fix as the last one. */
    public abstract void setLastFix(double latitude, double longitude);

}
