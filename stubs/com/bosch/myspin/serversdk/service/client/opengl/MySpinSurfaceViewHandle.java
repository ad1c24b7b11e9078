package com.bosch.myspin.serversdk.service.client.opengl;

/**
 * Stand-in for the head-unit SDK's handle on a registered surface view (a car head unit is a
 * device, not rebuilt here): with no car screen to send frames to, a capture does nothing.
 */
public final class MySpinSurfaceViewHandle {
    public void captureOpenGl() {
    }
}
