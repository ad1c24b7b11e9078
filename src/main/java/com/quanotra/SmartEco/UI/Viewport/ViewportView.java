package com.quanotra.SmartEco.UI.Viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.service.client.opengl.MySpinSurfaceViewHandle;

import java.lang.reflect.Method;

/**
 * Surface view that renders through a swappable Client's renderer. It counts nested pause requests
 * and can draw a stored screenshot in place of the GL output.
 */
@SuppressWarnings("PublicInnerClass")
public final class ViewportView extends SurfaceViewMGL {

    /**
     * The renderer which will be handled by this SurfaceView. The renderer is asked by the surface view to render
     * output properly.
     */
    private final ViewportViewRenderer mRenderer;

    /**
     * The client, which provides the renderer and handles touch events.
     */
    private Client mClient;

    /**
     * This object schedules calls to the render thread, and can be paused and resumed.
     */
    private FrameScheduler mFrameScheduler;

    /**
     * Pause count; 0 means active.
     */
    private int mPauseCount;

    /**
     * Whether the view is currently resumed.
     */
    private boolean mResumed;

    /**
     * Screenshot state object.
     */
    private final ScreenshotState mScreenshotState;

    private GestureStatusListener mGestureStatusListener;
    private boolean mInGesture;

    /**
     * The standard Android constructor.
     *
     * @param aContext The context.
     * @param aAttrs The attribute set.
     */
    public ViewportView(final Context aContext, final AttributeSet aAttrs) {
        super(aContext, aAttrs);

        mScreenshotState = new ScreenshotState();
        // mScreenshotState must exist first because the renderer is given it. The view and the
        // renderer share it under its lock.
        mRenderer = new ViewportViewRenderer(mScreenshotState);

        // Set up the Android OpenGLES ES2.0 environment.
        setEGLContextClientVersion(2);

        // At most 4 samples. The chooser, context factory and surface factory are all set here,
        // before setClient installs the renderer.
        setEGLConfigChooser(new MultisampleConfigChooser());
        // Keeps the GL context across onPause where the superclass offers that.
        setPreserveEGLContextOnPauseIfAvailable(true);

        // Attach context factory
        SharingOpenGLContextProvider.useForView(this, mRenderer);
    }

    /**
     * Constructor for debugging in Android Visual Designer.
     *
     * @param aContext The context.
     */
    public ViewportView(final Context aContext) {
        this(aContext, null);
    }

    /**
     * Initialize the map view.
     *
     * @param aFrameScheduler {@link FrameScheduler} object that controls how frames are scheduled.
     * @param aGestureStatusListener {@link GestureStatusListener} object that is notified of gestures.
     * @param aRenderEventListener {@link ViewportViewRenderer.RenderEventListener} object that is notified of
     *            rendering events.
     */
    public void setup(
            final FrameScheduler aFrameScheduler,
            final GestureStatusListener aGestureStatusListener,
            final ViewportViewRenderer.RenderEventListener aRenderEventListener) {

        // Must be called before onPause, onResume, pauseRendering or resumeRendering, which use
        // mFrameScheduler without a null check.
        mFrameScheduler = aFrameScheduler;
        mGestureStatusListener = aGestureStatusListener;
        mRenderer.setup(aRenderEventListener);
    }

    /**
     * Destroy the renderer of the map view.
     */
    public void destroy() {
        mRenderer.destroy();
    }

    /**
     * Set the {@link Client} that renders into this view.
     *
     * @param aClient The client to process the map rendering.
     */
    public void setClient(final Client aClient) {
        setClient(aClient, null, false);
    }

    /**
     * Set the {@link Client} that renders into this view.
     *
     * @param aClient The client to process the map rendering.
     * @param aCallWhenReleased {@link Runnable} object to call when the client is no longer needed anywhere.
     */
    public void setClient(final Client aClient, final Runnable aCallWhenReleased) {
        setClient(aClient, aCallWhenReleased, false);
    }

    /**
     * Set the {@link Client} that renders into this view.
     *
     * @param aClient The client to process the map rendering.
     * @param aCallWhenReleased {@link Runnable} object to call when the client is no longer needed anywhere.
     * @param aExistingHandler Whether the existing renderer should be paused.
     */
    public void setClient(final Client aClient, final Runnable aCallWhenReleased, final boolean aExistingHandler) {

        // Shut down the current client
        if (mResumed && (mClient != null)) {
            // Clients are paused and resumed only while the view is resumed, so each client sees
            // balanced onPause and onResume calls.
            mClient.onPause();
        }

        // Set the new client
        mClient = aClient;

        // Start the new client
        if (mResumed && (mClient != null)) {
            mClient.onResume();
        }

        // Set the renderer for the surface view
        mRenderer.setInternalRenderer(aClient == null ? null : aClient.getRenderer(), aCallWhenReleased, aExistingHandler);
        // This block runs for any non-null client while mySpinSurfaceHandle is null. Once the
        // handle has been registered, later clients skip it.
        if ((aClient != null) && (mySpinSurfaceHandle == null)) {
	        if(MySpinServerSDK.sharedInstance().isConnected()){
	        	mySpinSurfaceHandle = MySpinServerSDK.sharedInstance().registerSurfaceView(ViewportView.this); // register the view
	        	mRenderer.setMySpinHandle(mySpinSurfaceHandle);
	        }
            setRenderer(mRenderer);
            // render only when requested
            setRenderMode(0);
        }
    }
    MySpinSurfaceViewHandle mySpinSurfaceHandle;

    @Override
    public void surfaceChanged(final SurfaceHolder aHolder, final int aFormat, final int aWidth, final int aHeight) {
        super.surfaceChanged(aHolder, aFormat, aWidth, aHeight);

    }

    /**
     * Pause rendering. Calls are counted, and each one must be matched by a call to {@link #resumeRendering()}.
     */
    public void pauseRendering() {
        // Only the 0 to 1 transition pauses the scheduler, and only while the view is resumed.
        // Nested calls just count.
        if (mResumed && (mPauseCount == 0)) {
            // pause
            mFrameScheduler.pause();
        }
        mPauseCount++;
    }

    /**
     * Resume rendering after it has been stopped with {@link #pauseRendering()}.
     */
    public void resumeRendering() {
        // Only the 1 to 0 transition resumes, so two pauses need two resumes. The count is not
        // clamped, so calls must stay balanced.
        mPauseCount--;
        if (mResumed && (mPauseCount == 0)) {
            // restore running state
            mFrameScheduler.resume();
        }
    }

    @Override
    public void onPause() {
        mResumed = false;
        // A non-zero pause count means pauseRendering has already paused the scheduler.
        if (mPauseCount == 0) {
            mFrameScheduler.pause();
        }
        super.onPause();
        // The client is paused after the scheduler and the superclass; onResume resumes in the
        // reverse order.
        if (mClient != null) {
            mClient.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mClient != null) {
            mClient.onResume();
        }
        mResumed = true;
        if (mPauseCount == 0) {
            mFrameScheduler.resume();
        }
        super.onResume();
    }

    /**
     * The view is always reported as opaque.
     */
    @Override
    public boolean isOpaque() {
        // Reporting opaque tells the system that nothing behind this view needs drawing.
        return true;
    }

    /**
     * Set the "should grab screenshot" state.
     *
     * @param aState The new "should grab screenshot" state. Take note that this will only take effect for the next
     *            frame.
     */
    public void setGrabScreenshot(final boolean aState) {
        // The state is shared with the renderer, so every access goes through its lock.
        mScreenshotState.lock();
        try {
            mScreenshotState.setGrabScreenshot(aState);
        } finally {
            mScreenshotState.unlock();
        }
    }

    /**
     * @return {@code true} if a screenshot has been grabbed.
     */
    public boolean hasGrabbedScreenshot() {
        mScreenshotState.lock();
        try {
            return mScreenshotState.hasGrabbedScreenshot();
        } finally {
            mScreenshotState.unlock();
        }
    }

    /**
     * Clear the last screenshot, meaning we should stop rendering it.
     */
    public void clearLastScreenshot() {
        mScreenshotState.lock();
        try {
            // With no screenshot, dispatchDraw falls back to the normal GL output.
            mScreenshotState.setLastScreenshot(null);
        } finally {
            mScreenshotState.unlock();
        }
    }

    /**
     * The map is about to be drawn. Draw the screenshot instead, if we have one.
     */
    @Override
    protected void dispatchDraw(final Canvas aCanvas) {
        Bitmap theScreenshot;
        // In the layout editor no screenshot is read, so the normal draw path is always used.
        if (isInEditMode()) {
            theScreenshot = null;
        } else {
            mScreenshotState.lock();
            try {
                theScreenshot = mScreenshotState.getLastScreenshot();
            } finally {
                mScreenshotState.unlock();
            }
        }
        if (theScreenshot != null) {
            // The screenshot is drawn unscaled at the top-left corner.
            aCanvas.drawBitmap(theScreenshot, 0, 0, null);
        } else {
            super.dispatchDraw(aCanvas);
        }
    }

    /**
     * Observe when the user touches the view, so we can know when their gesture begins and ends.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent aEvent) {

        // Gesture tracking runs before the client gets the event. The client's result decides, and
        // the superclass handles the event otherwise.
        if (mGestureStatusListener != null) {
            switch (aEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // mInGesture keeps begin and end paired, so a second down without an up reports no
                // new begin.
                if (!mInGesture) {
                    mGestureStatusListener.onGestureBegin();
                    mInGesture = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInGesture) {
                    mGestureStatusListener.onGestureEnd();
                    mInGesture = false;
                }
                break;
            default: // Not interested in these events
            }
        }

        // Send the event to my client, if present
        return ((mClient != null) && mClient.onTouchEvent(aEvent)) || super.onTouchEvent(aEvent);

    }


    @SuppressWarnings("WeakerAccess")
    public static boolean useSoftwareRendering() {

        // Always false, so SharingOpenGLContextProvider always creates an ES 2 context.
        return false;
    }

    /**
     * Calls setPreserveEGLContextOnPause through reflection, if it is available.
     *
     * @param aEnabled State of the enabled flag.
     */
    private void setPreserveEGLContextOnPauseIfAvailable(boolean aEnabled) {
        try {
            // If the method cannot be found or invoked, the exception is swallowed and context
            // preservation stays off.
            Method theMethod = SurfaceViewMGL.class.getMethod("setPreserveEGLContextOnPause", boolean.class);
            theMethod.invoke(this, aEnabled);
        } catch (Exception e) {
            // Fail silently if the method is not available
        }
    }

    /**
     * Listener for gestures, notifies when the user performs any gesture.
     */
    @SuppressWarnings("WeakerAccess")
    public interface GestureStatusListener {
        /**
         * Called on the UI thread when the user begins a gesture.
         */
        void onGestureBegin();

        /**
         * Called on the UI thread when the user has lifted their last finger from the screen.
         */
        void onGestureEnd();
    }

    /**
     * Client interface to allow multiple clients access to this view.
     */
    @SuppressWarnings("WeakerAccess")
    public interface Client {

        /**
         * Get the renderer object controlled by this client, for interacting with OpenGLES.
         *
         * @return The renderer object controlled by this client, for interacting with OpenGLES
         */
        ViewportViewRenderer.InternalRenderer getRenderer();

        /**
         * Called by the {@link ViewportView} when it is being resumed while having this {@link Client} attached.
         */
        void onResume();

        /**
         * Called by the {@link ViewportView} when it is being paused while having this {@link Client} attached.
         */
        void onPause();

        /**
         * Called by the {@link ViewportView} when it receives a touch event.
         *
         * @param aEvent The touch event to be processed.
         *
         * @return Whether the event was handled.
         */
        boolean onTouchEvent(final MotionEvent aEvent);
    }

    /**
     * Interface for controlling when the rendering thread in the map view is paused.
     */
    public interface FrameScheduler {
        /**
         * Pause the rendering thread until {@link #resume()} is called.
         */
        void pause();

        /**
         * Resume the rendering thread after {@link #pause()}.
         */
        void resume();
    }
}
