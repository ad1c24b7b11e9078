package com.quanotra.SmartEco.InteractivityMediator;

import android.os.SystemClock;

/**
 * A rolodex update that InteractivityMediator queues once its time has come ({@link #mAbsoluteTime}, on the
 * SystemClock.uptimeMillis clock), with the inserter that is to put it in the queue then. Delayed updates
 * come out of a priority queue earliest first, and one equals its own runnable, so that removing the
 * runnable also removes its delayed updates.
 */
class DelayedRolodexUpdate implements Comparable<DelayedRolodexUpdate> {

    final RolodexUpdateRunnable mRunnable;
    final RolodexUpdateQueue.Inserter mInserter;
    final long mAbsoluteTime;

    /**
     * @param delay milliseconds from now
     */
    DelayedRolodexUpdate(RolodexUpdateRunnable runnable, RolodexUpdateQueue.Inserter inserter, long delay) {
        mRunnable = runnable;
        mInserter = inserter;
        mAbsoluteTime = SystemClock.uptimeMillis() + delay;
    }

    @Override
    public int compareTo(DelayedRolodexUpdate other) {
        return (mAbsoluteTime < other.mAbsoluteTime) ? -1 : ((mAbsoluteTime == other.mAbsoluteTime) ? 0 : 1);
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other == mRunnable;
    }

    @Override
    public int hashCode() {
        return mRunnable.hashCode();
    }
}
