package com.bosch.myspin.serversdk;

import android.os.Handler;

/**
 * Stand-in for the head-unit SDK's handler callbacks (a car head unit is a device, not rebuilt here).
 */
public final class HandlerCallbacks {
    private HandlerCallbacks() {
    }

    /** A message callback for a {@link com.bosch.myspin.serversdk.utils.CallbackHandlerThread}. */
    public interface MessageCallback extends Handler.Callback {
    }
}
