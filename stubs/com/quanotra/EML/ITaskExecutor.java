package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's task executor: the priorities its threads run at.
 */
public interface ITaskExecutor {

    /** A thread's priority, from background work to the user's map interaction. */
    enum Priority {
        PRIORITY_LOW(android.os.Process.THREAD_PRIORITY_BACKGROUND),
        PRIORITY_NORMAL(android.os.Process.THREAD_PRIORITY_DEFAULT),
        PRIORITY_HIGH(android.os.Process.THREAD_PRIORITY_DISPLAY);

        /** The Android thread priority it maps to. */
        public final int mThreadPriority;

        Priority(int threadPriority) {
            mThreadPriority = threadPriority;
        }
    }
}
