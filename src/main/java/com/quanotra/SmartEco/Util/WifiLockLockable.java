/*
 * Adapts a Wi-Fi lock to CallWithLocksCallableWrapper.Lockable: lock acquires it, unlock releases
 * it.
 */
package com.quanotra.SmartEco.Util;

import android.net.wifi.WifiManager;

/** Keeps the Wi-Fi radio on while taken. */
public class WifiLockLockable implements CallWithLocksCallableWrapper.Lockable {

    private final WifiManager.WifiLock mWifiLock;

    public WifiLockLockable(WifiManager.WifiLock wifiLock) {
        mWifiLock = wifiLock;
    }

    @Override
    public void lock() {
        mWifiLock.acquire();
    }

    @Override
    public void unlock() {
        // Pair each unlock with a lock: a reference-counted Wi-Fi lock throws when released more
        // often.
        mWifiLock.release();
    }
}
