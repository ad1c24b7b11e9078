package com.quanotra.SmartEco.Util;

import java.util.concurrent.Callable;

/**
 * Calls a task with locks held: each taken in order before it, and given back in the reverse
 * order after it, also when it throws.
 */
public class CallWithLocksCallableWrapper<T> {

    /** A lock that can be taken and given back. */
    public interface Lockable {
        void lock();

        void unlock();
    }

    private final Lockable[] mLocks;

    public CallWithLocksCallableWrapper(Lockable[] locks) {
        mLocks = locks.clone();
    }

    public T call(Callable<T> task) throws Exception {
        int taken = 0;
        try {
            for (; taken < mLocks.length; taken++) {
                mLocks[taken].lock();
            }
            return task.call();
        } finally {
            while (taken > 0) {
                mLocks[--taken].unlock();
            }
        }
    }
}
