package com.bosch.myspin.serversdk;

/**
 * Stand-in for the head-unit SDK's exception (a car head unit is a device, not rebuilt here).
 */
public class MySpinException extends Exception {
    public MySpinException(String message) {
        super(message);
    }
}
