/*
 * Adapts a wake lock to CallWithLocksCallableWrapper.Lockable: lock acquires it, unlock releases
 * it.
 */
package com.quanotra.SmartEco.Util;

import android.os.PowerManager;

/** Keeps the CPU awake while taken. */
public class WakeLockLockable implements CallWithLocksCallableWrapper.Lockable {

    private final PowerManager.WakeLock mWakeLock;

    public WakeLockLockable(PowerManager.WakeLock wakeLock) {
        mWakeLock = wakeLock;
    }

    @Override
    public void lock() {
        mWakeLock.acquire();
    }

    @Override
    public void unlock() {
        // Pair each unlock with a lock: a reference-counted wake lock throws when over-released.
        mWakeLock.release();
    }
}
