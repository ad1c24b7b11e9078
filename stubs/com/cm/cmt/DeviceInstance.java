package com.cm.cmt;

/**
 * Stand-in for CloudMade's DeviceInstance (the legacy API's device registration); it does nothing.
 */
public class DeviceInstance {

    public DeviceInstance(String apiKey, String deviceId) throws DeviceException {
    }

    public void deinitialize() {
    }
}
