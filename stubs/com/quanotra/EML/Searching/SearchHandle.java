package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Stand-in for the native navigation engine's SearchHandle: a search set up by a factory. Started
 * once, it runs on a thread of its own and reports its results as it goes; abort stops it at its
 * next step. Reference counted; the creator holds the first reference, and a running search holds
 * one of its own.
 */
public abstract class SearchHandle implements ReferenceCountable {

    /** Told of a search's results, on the search's thread. */
    public interface ISearchListener {
        /**
         * The results found so far, in order. radius: the metres around the origin searched so far.
         * The last call has progress SearchProgressCompleted, or SearchProgressAborted after an
         * abort. The list is held for the call only.
         */
        void onSearchProgress(SearchProgress progress, float radius, SearchResultList results);
    }

    private final ReferenceCount mRefCount = new ReferenceCount();
    private volatile boolean mAborted;

    /** Runs the search on a new thread. */
    public void start(final ISearchListener listener) {
        retain();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SearchHandle.this.run(listener);
                } finally {
                    release();
                }
            }
        }, "Search").start();
    }

    public void abort() {
        mAborted = true;
    }

    boolean isAborted() {
        return mAborted;
    }

    /** Runs the search on the calling thread, to its last call. */
    abstract void run(ISearchListener listener);

    /** Gives back what the search holds; called at the last release. */
    void released() {
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        boolean released;
        synchronized (this) {
            released = !mRefCount.release();
        }
        if (released) {
            released();
        }
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
