package com.quanotra.SmartEco.CloudMadeSync;

import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.Callable;

/**
 * Runs a task again and again until interrupted: first at once, then each time at the moment
 * (on the {@link System#nanoTime()} clock) that the task's last run returned; a run that throws is
 * tried again after the retry interval.
 */
public class VariableDelayRepeatedExecutionThread extends Thread {

    private static final String LOG_TAG = "VariableDelayRepeatedExecutionThread";

    private final Callable<Long> mTask;
    private final TimeInterval mRetryInterval;

    public VariableDelayRepeatedExecutionThread(Callable<Long> task, String name, TimeInterval retryInterval) {
        super(name);
        mTask = task;
        mRetryInterval = retryInterval;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            long next;
            try {
                next = mTask.call();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Logger.e(LOG_TAG, getName() + " failed, will retry", e);
                next = System.nanoTime() + mRetryInterval.toNanos();
            }
            try {
                long delayNanos = next - System.nanoTime();
                if (delayNanos > 0) {
                    Thread.sleep(delayNanos / 1000000L, (int) (delayNanos % 1000000L));
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
