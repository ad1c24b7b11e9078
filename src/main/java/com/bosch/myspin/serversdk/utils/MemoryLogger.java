package com.bosch.myspin.serversdk.utils;

import android.os.Debug;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that can provide information on the current app's memory consumption for debugging.
 * Creating a new {@link MemoryLogger} object and doing nothing with it will log that app's memory usage to the console every second.
 * <p/>
 * The log is outputted on {@link com.bosch.myspin.serversdk.utils.Logger.LogComponent#ScreenCapturing}.
 * Calling {@link #destroy()} stops the periodic logging.
 */
public class MemoryLogger {
    /**
     * Timer that runs the periodic task that logs the app's memory usage.
     */
    private Timer timer = new Timer("MemoryLogTimer");

    /**
     * Memory logging task.
     */
    private TimerTask logTask;

    /**
     * Creates a new {@link MemoryLogger} which starts logging directly.
     */
    public MemoryLogger() {
        logTask = new TimerTask() {
            @Override
            public final void run() {
                MemoryInfo mi = new MemoryInfo();
                Runtime runtime = Runtime.getRuntime();

                mi.maxHeap = runtime.maxMemory();
                mi.heap = runtime.totalMemory();
                // Used Java heap is reserved minus free. For example, 64 MB total with 16 MB free
                // gives 48 MB.
                mi.alloc = runtime.totalMemory() - runtime.freeMemory();

                mi.nativeHeap = Debug.getNativeHeapSize();
                mi.nativeAlloc = Debug.getNativeHeapAllocatedSize();

                // The totals add the Java and native figures.
                mi.totalHeap = mi.heap + mi.nativeHeap;
                mi.totalAlloc = mi.alloc + mi.nativeAlloc;

                String memInfoFmt = "MemInfo(Heap: " + mi.heap +
                        ", Alloc: " + mi.alloc +
                        ",NativeHeap: " + mi.nativeHeap +
                        ",NativeAlloc: " + mi.nativeAlloc +
                        ", TotalHeap: " + mi.totalHeap +
                        ", TotalAlloc: " + mi.totalAlloc +
                        ", MaxHeap: " + mi.maxHeap +
                        ")";

                Logger.logDebug(Logger.LogComponent.ScreenCapturing, "MemoryLogger/" + memInfoFmt);
            }
        };
        // The first log runs at once, then every 1000 ms on the timer's own thread. That thread is
        // not a daemon, so it keeps running until destroy() is called.
        timer.schedule(logTask, 0, 1000);
    }

    /**
     * Cancels the {@link MemoryLogger}'s requested logging.
     */
    public void destroy() {
        logTask.cancel();
        // A cancelled Timer cannot schedule again, so logging can only be restarted with a new
        // instance.
        timer.cancel();
    }

    /**
     * A little memory info container.
     */
    final class MemoryInfo {
        private MemoryLogger owner = MemoryLogger.this;

        /**
         * -1 marks an unfilled value. The task sets every field before logging.
         */
        long maxHeap = -1;
        long heap = -1;
        long alloc = -1;
        long nativeHeap = -1;
        long nativeAlloc = -1;
        long totalHeap = -1;
        long totalAlloc = -1;

        /**
         * Private constructor to ensure that it can only be instantiated from {@link MemoryLogger}.
         */
        private MemoryInfo() {
        }
    }
}
