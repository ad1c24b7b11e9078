package com.quanotra.SmartEco.UI.Viewport;

import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class creates (and destroys) an Android OpenGLES context, and keeps track of if they all have been destroyed. It
 * also handles interaction with a view to ensure the OpenGLES context is current while the View object is being
 * destroyed.
 */
public final class SharingOpenGLContextProvider implements SurfaceViewMGL.EGLContextFactory,
        SurfaceViewMGL.EGLWindowSurfaceFactory {

    /**
     * Possible listener object for context destruction calls.
     */
    public interface Listener {
        /**
         * Called right before a context is destroyed.
         *
         * @param aGL {@link GL10} object of the context to be destroyed.
         */
        void onContextDestroyed(GL10 aGL);
    }

    /**
     * EGL attribute for the requested OpenGLES client version.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 12440;

    /**
     * The logging tag.
     */
    private static final String LOG_TAG = SharingOpenGLContextProvider.class.getSimpleName();

    /**
     * Whether to log or not.
     */
    private static final boolean LOGGING = false;

    /**
     * The shared context (this makes ::getSharedContext() quicker). This can remain set even when mContextCount is 0,
     * so that the same context is reused.
     */
    static EGLContext mSharedContext;

    /**
     * Number of {@link EGLContext} objects currently in use.
     */
    static int mContextCount;

    /**
     * Held from window surface creation until the surface is destroyed.
     */
    static ReentrantLock mLock = new ReentrantLock();

    /**
     * Static method to create a new {@link SharingOpenGLContextProvider} object.
     *
     * @param aView {@link SurfaceViewMGL} object to use the factory on.
     * @param aListener {@link Listener} object to inform me of context destruction, etc.
     */
    public static void useForView(SurfaceViewMGL aView, Listener aListener) {
        // The constructor registers the instance with the view as both factories. The view holds
        // the only reference to it.
        new SharingOpenGLContextProvider(aView, aListener);
    }

    /**
     * Attribute list for creating an es 1.0 context.
     */
    private static final int[] ATTRIBUTE_LIST_GL1 = { EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };

    /**
     * Attribute list for creating an es 2.0 context.
     */
    private static final int[] ATTRIBUTE_LIST_GL2 = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

    /**
     * Pointer to the listener.
     */
    Listener mListener;

    EGLContext mCurrentContext;

    /**
     * Private constructor; instances are created through {@link #useForView(SurfaceViewMGL, Listener)}.
     *
     * @param aView {@link SurfaceViewMGL} object to use the factory on.
     * @param aListener {@link Listener} object to inform me of context destruction, etc.
     */
    private SharingOpenGLContextProvider(SurfaceViewMGL aView, Listener aListener) {
        mListener = aListener;
        aView.setEGLContextFactory(this);
        aView.setEGLWindowSurfaceFactory(this);
    }

    /**
     * We are reusing this context if we can.
     *
     * @param aEGL {@link EGL10} object.
     * @param aConfig {@link EGLConfig} object the context must be compatible with.
     * @return {@link EGLContext} object, or EGL_NO_CONTEXT if one could not be created.
     */
    private static EGLContext getSharedContext(EGL10 aEGL, EGLConfig aConfig) {
        // Created once and then handed to every view. It is kept even when mContextCount reaches
        // 0, because destroyContext never destroys it.
        if (mSharedContext == null) {
            EGLDisplay theEGLDisplay = aEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // Create the context for this thread
            int[] es1ArrayHolder = new int[] { 1, 0 };
            int[] es2ArrayHolder = new int[] { 2, 0 };

            if (LOGGING) {
                Logger
                        .d(LOG_TAG,
                                "Creating a new EGL Context");
            }

            // Software rendering gets an ES 1 context; otherwise ES 2, matching
            // setEGLContextClientVersion(2) in ViewportView.
            if (ViewportView.useSoftwareRendering()) {
                aEGL.eglInitialize(theEGLDisplay, es1ArrayHolder);
                mSharedContext = aEGL.eglCreateContext(theEGLDisplay, aConfig, EGL10.EGL_NO_CONTEXT, ATTRIBUTE_LIST_GL1);
            } else {
                aEGL.eglInitialize(theEGLDisplay, es2ArrayHolder);
                mSharedContext = aEGL.eglCreateContext(theEGLDisplay, aConfig, EGL10.EGL_NO_CONTEXT, ATTRIBUTE_LIST_GL2);
            }
            // On failure mSharedContext holds EGL_NO_CONTEXT, not null. Later calls return it
            // without trying again.
            if (mSharedContext == EGL10.EGL_NO_CONTEXT) {
                Logger.e(LOG_TAG,
                        "Unable to create an OpenGLES context to use for a share group");
            }
        }
        return mSharedContext;
    }

    @Override
    public EGLContext createContext(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig aConfig) {
        mContextCount++;
        // The per-instance copy lets destroySurface make this view's context current.
        mCurrentContext = getSharedContext(aEGL, aConfig);
        return mCurrentContext;
    }

    @Override
    public void destroyContext(EGL10 aEgl, EGLDisplay aEglDisplay, EGLContext aEglContext) {
        mContextCount--;
        // Only the bookkeeping is cleared; the shared context stays alive for reuse.
        mCurrentContext = null;
    }

    @Override
    public EGLSurface createWindowSurface(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig aConfig, Object aNativeWindow) {
        // Released again in destroySurface()
        mLock.lock();
        // The lock is held past the return and released in destroySurface. A ReentrantLock belongs
        // to its thread, so both calls must run on the same thread.
        EGLSurface theResult = null;
        int theAttempts = 0;

        // This retries only on IllegalArgumentException. Attempt 11 gives up, and the finally
        // block sleeps after every failure, including the last one. That is 11 sleeps of 50 ms,
        // about 550 ms in all.
        while (theResult == null) {
            theAttempts++;
            try {
                theResult = aEGL.eglCreateWindowSurface(aDisplay, aConfig, aNativeWindow, null);
            } catch (IllegalArgumentException theException) {
                // Give up after more than 10 failed attempts
                if (theAttempts > 10) {
                    Logger.w(LOG_TAG,
                            "Unable to create window surface with error: "
                                    + Integer.toHexString(aEGL.eglGetError()));
                    return theResult;
                }
            } finally {
                // Wait 50 ms before retrying (or giving up)
                if (theResult == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        return theResult;
    }

    @Override
    public void destroySurface(EGL10 aEGL, EGLDisplay aDisplay, EGLSurface aSurface) {
        // The context must be current so the listener can release its GL objects while the surface
        // still exists.
        aEGL.eglMakeCurrent(aDisplay, aSurface, aSurface, mCurrentContext);

        mListener.onContextDestroyed((GL10)mCurrentContext.getGL());

        // The surface is unbound from the context before it is destroyed.
        aEGL.eglMakeCurrent(aDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        aEGL.eglDestroySurface(aDisplay, aSurface);

        // Matches the lock() taken in createWindowSurface.
        mLock.unlock();
    }
}
