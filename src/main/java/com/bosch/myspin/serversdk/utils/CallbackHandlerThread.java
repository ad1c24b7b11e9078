package com.bosch.myspin.serversdk.utils;

import android.os.Handler;
import android.os.HandlerThread;

import com.bosch.myspin.serversdk.HandlerCallbacks;

/**
 * Wrapper class that enables to create a {@link HandlerThread} whose
 * {@link Handler} is created with a {@link Handler.Callback} to handle
 * messages.
 */
public final class CallbackHandlerThread extends HandlerThread {

    /**
     * Inner {@link Handler} to do work on the thread.
     */
    private Handler handler;

    /**
     * The {@link Handler.Callback} that will be registered when the {@link Handler} is
     * created for this {@link HandlerThread}.
     */
    private Handler.Callback callback = null;

    /**
     * Create a {@link CallbackHandlerThread} with a name and a callback.
     *
     * @param name The name of the new Thread. See {@link Thread}.
     * @param callback The callback for the Handler of this thread.
     */
    public CallbackHandlerThread(String name, HandlerCallbacks.MessageCallback callback) {
        super(name);
        this.callback = callback;
    }

    /**
     * Overwriting the libs onLooperPrepared(); See {@link HandlerThread}.
     */
    @Override
    protected final synchronized void onLooperPrepared() {
        if (callback != null) {
            // This runs on this thread once its Looper exists, so the Handler is bound to this
            // thread's Looper, not the caller's.
            handler = new Handler(callback);
        } else {
            handler = new Handler();
        }
        // Wakes callers blocked in getHandler().
        notifyAll();
    }

    /**
     * Getter for the handler. This will return the new
     * {@link android.os.Handler} created. Blocking until the handler is
     * ready. This will never return <code>null.</code>
     *
     * @return the new Handler created by the thread. It is never null.
     */
    public final synchronized Handler getHandler() {
        // This blocks until the Looper is ready, but only after start(). Before start() it returns
        // at once and the wait below never ends.
        getLooper();
        // The loop re-checks after spurious wakeups. An interrupt is swallowed and waiting goes
        // on.
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return handler;
    }
}
