package com.quanotra.SmartEco.UI.Viewport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quanotra.SmartEco.Util.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The code's own GLSurfaceView: a SurfaceView with a render thread that sets up EGL through the given config
 * chooser and context and window surface factories, and calls its {@link Renderer} when a frame is due (on
 * request, or continuously). A new window surface brings {@link Renderer#onSurfaceCreated}, a new size
 * {@link Renderer#onSurfaceChanged}. Where the platform has no EGL (as on the JVM), frames still reach the
 * renderer, with a null GL.
 */
public class SurfaceViewMGL extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Draws the frames of a {@link SurfaceViewMGL}; called on its render thread.
     */
    public interface Renderer {
        /**
         * A new surface (and GL context) is there.
         *
         * @param aGL The GL interface, or null where there is no EGL.
         * @param aConfig The chosen EGL config, or null where there is no EGL.
         */
        void onSurfaceCreated(GL10 aGL, EGLConfig aConfig);

        /**
         * The surface has a new size (also called after {@link #onSurfaceCreated}).
         *
         * @param aGL The GL interface, or null where there is no EGL.
         * @param aWidth The width in pixels.
         * @param aHeight The height in pixels.
         */
        void onSurfaceChanged(GL10 aGL, int aWidth, int aHeight);

        /**
         * Draw a frame.
         *
         * @param aGL The GL interface, or null where there is no EGL.
         */
        void onDrawFrame(GL10 aGL);
    }

    /**
     * Chooses the EGL config of the surface.
     */
    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGL10 aEGL, EGLDisplay aDisplay);
    }

    /**
     * Creates and destroys the EGL context.
     */
    public interface EGLContextFactory {
        EGLContext createContext(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig aConfig);

        void destroyContext(EGL10 aEGL, EGLDisplay aDisplay, EGLContext aContext);
    }

    /**
     * Creates and destroys the EGL window surface.
     */
    public interface EGLWindowSurfaceFactory {
        EGLSurface createWindowSurface(EGL10 aEGL, EGLDisplay aDisplay, EGLConfig aConfig, Object aNativeWindow);

        void destroySurface(EGL10 aEGL, EGLDisplay aDisplay, EGLSurface aSurface);
    }

    private static final String LOG_TAG = "SurfaceViewMGL";

    /**
     * EGL attribute for the requested OpenGLES client version.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Guards the state below that is shared with the render thread.
     */
    private final Object mLock = new Object();

    private volatile Renderer mRenderer;
    private volatile EGLConfigChooser mConfigChooser;
    private volatile EGLContextFactory mContextFactory;
    private volatile EGLWindowSurfaceFactory mWindowSurfaceFactory;
    private volatile int mClientVersion;
    private volatile boolean mPreserveContext;
    private RenderThread mThread;

    private boolean mContinuous;
    private boolean mRequestRender = true;
    private boolean mPaused;
    private boolean mHasSurface;
    private boolean mSizeChanged;
    private int mWidth;
    private int mHeight;

    /**
     * The standard Android constructor.
     *
     * @param aContext The context.
     * @param aAttrs The attribute set.
     */
    public SurfaceViewMGL(final Context aContext, final AttributeSet aAttrs) {
        super(aContext, aAttrs);
        getHolder().addCallback(this);
    }

    /**
     * @param aVersion The OpenGLES version of a context made without a context factory.
     */
    public void setEGLContextClientVersion(final int aVersion) {
        mClientVersion = aVersion;
    }

    /**
     * @param aChooser Chooses the EGL config; must be set before rendering starts.
     */
    public void setEGLConfigChooser(final EGLConfigChooser aChooser) {
        mConfigChooser = aChooser;
    }

    public void setEGLContextFactory(final EGLContextFactory aFactory) {
        mContextFactory = aFactory;
    }

    public void setEGLWindowSurfaceFactory(final EGLWindowSurfaceFactory aFactory) {
        mWindowSurfaceFactory = aFactory;
    }

    /**
     * @param aPreserve Whether the EGL context is kept while paused (only the surface is let go).
     */
    public void setPreserveEGLContextOnPause(final boolean aPreserve) {
        mPreserveContext = aPreserve;
    }

    /**
     * Set the renderer and start the render thread, if not running yet.
     *
     * @param aRenderer The renderer.
     */
    public void setRenderer(final Renderer aRenderer) {
        mRenderer = aRenderer;
        if (mThread == null) {
            mThread = new RenderThread();
            mThread.start();
        }
    }

    /**
     * @param aRenderMode 0 renders only when requested (and on surface changes), 1 continuously.
     */
    public void setRenderMode(final int aRenderMode) {
        synchronized (mLock) {
            mContinuous = aRenderMode == 1;
            mLock.notifyAll();
        }
    }

    /**
     * Ask the render thread to draw a frame.
     */
    public void requestRender() {
        synchronized (mLock) {
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    /**
     * Stop rendering and let go of the surface (and the context, unless preserved); returns once done.
     */
    public void onPause() {
        synchronized (mLock) {
            mPaused = true;
            mLock.notifyAll();
            waitForRelease();
        }
    }

    /**
     * Resume rendering, starting with a frame.
     */
    public void onResume() {
        synchronized (mLock) {
            mPaused = false;
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder aHolder) {
        synchronized (mLock) {
            mHasSurface = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder aHolder, final int aFormat, final int aWidth, final int aHeight) {
        synchronized (mLock) {
            mWidth = aWidth;
            mHeight = aHeight;
            mSizeChanged = true;
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder aHolder) {
        synchronized (mLock) {
            mHasSurface = false;
            mLock.notifyAll();
            waitForRelease();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if ((mRenderer != null) && (mThread == null)) {
            mThread = new RenderThread();
            mThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mThread != null) {
            synchronized (mLock) {
                mThread.mExit = true;
                mLock.notifyAll();
            }
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Waits, holding mLock, until the render thread holds no surface.
     */
    private void waitForRelease() {
        final RenderThread theThread = mThread;
        while ((theThread != null) && theThread.mHeld && theThread.isAlive()) {
            try {
                mLock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The render thread: holds the EGL objects and calls the renderer.
     */
    private final class RenderThread extends Thread {
        /** Guarded by mLock: the thread is to end. */
        boolean mExit;
        /** Guarded by mLock: the thread holds a surface (from the draw that made it until its release). */
        boolean mHeld;

        private boolean mEglChecked;
        private EGL10 mEgl;
        private EGLDisplay mDisplay;
        private EGLConfig mConfig;
        private EGLContext mContext;
        private EGLSurface mSurface;

        RenderThread() {
            super(LOG_TAG);
        }

        @Override
        public void run() {
            try {
                renderLoop();
            } catch (InterruptedException e) {
                // ends the thread
            } finally {
                releaseSurface();
                releaseContext();
                synchronized (mLock) {
                    mHeld = false;
                    mLock.notifyAll();
                }
            }
        }

        private void renderLoop() throws InterruptedException {
            while (true) {
                boolean theCreate = false;
                boolean theSizeChanged = false;
                boolean theDropContext = false;
                boolean theRelease = false;
                int theWidth = 0;
                int theHeight = 0;
                synchronized (mLock) {
                    while (true) {
                        if (mExit) {
                            return;
                        }
                        if (mHeld && (mPaused || !mHasSurface)) {
                            theRelease = true;
                            theDropContext = mPaused && !mPreserveContext;
                            break;
                        }
                        if (!mPaused && mHasSurface && (mWidth > 0) && (mHeight > 0)
                                && (mRequestRender || mContinuous)) {
                            theCreate = !mHeld;
                            theSizeChanged = mSizeChanged || theCreate;
                            theWidth = mWidth;
                            theHeight = mHeight;
                            mRequestRender = false;
                            mSizeChanged = false;
                            mHeld = true;
                            break;
                        }
                        mLock.wait();
                    }
                }

                if (theRelease) {
                    releaseSurface();
                    if (theDropContext) {
                        releaseContext();
                    }
                    setReleased();
                    continue;
                }

                if (theCreate) {
                    if (!createSurface()) {
                        setReleased();
                        continue;
                    }
                    mRenderer.onSurfaceCreated(getGL(), mConfig);
                }
                if (theSizeChanged) {
                    mRenderer.onSurfaceChanged(getGL(), theWidth, theHeight);
                }
                mRenderer.onDrawFrame(getGL());
                if (mEgl != null) {
                    mEgl.eglSwapBuffers(mDisplay, mSurface);
                }
            }
        }

        private void setReleased() {
            synchronized (mLock) {
                mHeld = false;
                mLock.notifyAll();
            }
        }

        private GL10 getGL() {
            return (mContext == null) ? null : (GL10) mContext.getGL();
        }

        /**
         * Makes the window surface current, with the context made first if needed.
         *
         * @return false if EGL failed; true where there is no EGL.
         */
        private boolean createSurface() {
            if (!mEglChecked) {
                mEglChecked = true;
                try {
                    mEgl = (EGL10) EGLContext.getEGL();
                    mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                    if ((mDisplay == EGL10.EGL_NO_DISPLAY) || !mEgl.eglInitialize(mDisplay, new int[2])) {
                        mEgl = null;
                    }
                } catch (LinkageError e) {
                    // no native EGL library
                    mEgl = null;
                }
                if (mEgl == null) {
                    Logger.w(LOG_TAG, "No EGL here: the renderer is called with a null GL");
                }
            }
            if (mEgl == null) {
                return true;
            }
            if (mContext == null) {
                mConfig = mConfigChooser.chooseConfig(mEgl, mDisplay);
                mContext = (mContextFactory != null) ? mContextFactory.createContext(mEgl, mDisplay, mConfig)
                        : mEgl.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT,
                                new int[] {EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL10.EGL_NONE});
            }
            mSurface = (mWindowSurfaceFactory != null)
                    ? mWindowSurfaceFactory.createWindowSurface(mEgl, mDisplay, mConfig, getHolder())
                    : mEgl.eglCreateWindowSurface(mDisplay, mConfig, getHolder(), null);
            if ((mSurface == null) || (mSurface == EGL10.EGL_NO_SURFACE)) {
                Logger.e(LOG_TAG, "Cannot create the window surface: " + Integer.toHexString(mEgl.eglGetError()));
                mSurface = null;
                return false;
            }
            if (!mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
                Logger.e(LOG_TAG, "Cannot make the context current: " + Integer.toHexString(mEgl.eglGetError()));
                releaseSurface();
                return false;
            }
            return true;
        }

        private void releaseSurface() {
            if (mSurface != null) {
                if (mWindowSurfaceFactory != null) {
                    mWindowSurfaceFactory.destroySurface(mEgl, mDisplay, mSurface);
                } else {
                    mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    mEgl.eglDestroySurface(mDisplay, mSurface);
                }
                mSurface = null;
            }
        }

        private void releaseContext() {
            if (mContext != null) {
                if (mContextFactory != null) {
                    mContextFactory.destroyContext(mEgl, mDisplay, mContext);
                } else {
                    mEgl.eglDestroyContext(mDisplay, mContext);
                }
                mContext = null;
            }
        }
    }
}
