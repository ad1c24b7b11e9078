package com.bosch.myspin.serversdk.vehicledata;

/**
 * Stand-in for the head-unit SDK's vehicle data (a car head unit is a device, not rebuilt here):
 * one value under its key.
 */
public final class MySpinVehicleData {
    /** The key of the car GPS's NMEA sentences. */
    public static final long KEY_NMEA = 1L;

    private final long mKey;
    private final Object mValue;

    public MySpinVehicleData(long key, Object value) {
        mKey = key;
        mValue = value;
    }

    public long getVehicleDataKey() {
        return mKey;
    }

    public Object get(String name) {
        return "value".equals(name) ? mValue : null;
    }

    @Override
    public String toString() {
        return "MySpinVehicleData(" + mKey + ": " + mValue + ")";
    }
}
