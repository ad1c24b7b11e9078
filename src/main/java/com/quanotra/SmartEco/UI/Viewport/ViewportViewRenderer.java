package com.quanotra.SmartEco.UI.Viewport;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.service.client.opengl.MySpinSurfaceViewHandle;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer to be used to display any internal rendering on a SurfaceViewMGL.
 */
public final class ViewportViewRenderer implements SurfaceViewMGL.Renderer,
    SharingOpenGLContextProvider.Listener {
  /**
   * Interface of a class that can be attached as an internal renderer of a ViewportViewRenderer.
   */
  public interface InternalRenderer {
    /**
     * This renderer has now a valid drawing context.
     * Do all OpenGL global initializations at this point.
     * @param gl the GL interface, which should be used to respond to the call
     */
    void onSurfaceCreated(GL10 gl);

    /**
     * This renderer has been resized (or created for the first time).
     * @param gl the GL interface, which should be used to respond to the call
     * @param width the new width, in pixels
     * @param height the new height, in pixels
     */
    void onSurfaceChanged(GL10 gl, int width, int height);


    /**
     * Called to render a frame. A rendering context is current when this method is called.
     * @param gl the GL interface, which should be used to respond to the call
     * @param state a control for screenshots, see ScreenshotState class for details
     */
    void onDrawFrame(GL10 gl, ScreenshotState state);


    /*
     * The context has been destroyed and cannot be used anymore.
     * Free up all resources created within a OpenGL context here.
     */
    void onContextDestroyed(GL10 gl);
  }

  /**
   * One entry of the current, pending or paused renderer state. All access is guarded by the
   * mRendererData lock.
   */
  private static class InternalRendererData {
    /**
     * The Renderer that should be drawn to the SurfaceViewMGL.
     */
    public InternalRenderer mRenderer;

    /**
     * A Runnable to be executed when the renderer is replaced from mRenderer by another.
     */
    public Runnable mCallWhenReleased;

    /**
     * If true, the renderer this one replaced is paused and is resumed when this one is removed.
     */
    public boolean mPauseExistingRenderer;

    /**
     * If true, this renderer has been paused at some point.
     * For a paused renderer, onSurfaceCreated won't be called if it is brought back to active.
     */
    public boolean mWasPaused = false;

    public InternalRendererData(InternalRenderer renderer, Runnable callWhenReleased,
                                boolean pauseExistingRenderer) {
      mRenderer = renderer;
      mCallWhenReleased = callWhenReleased;
      mPauseExistingRenderer = pauseExistingRenderer;
    }
  }
  
  static final String LOG_TAG = "ViewportViewRenderer";


  /// State to control the current screenshot capture.
  private final ScreenshotState mScreenshotState;

  /// The renderer currently being displayed to the view.
  private final InternalRendererData mRendererData = new InternalRendererData(null, null, false);

  /**
   * The renderer to be displayed instead of mRendererData. If not null, the next frame will
   * operate on this data instead of mRendererData.
   */
  private InternalRendererData mNewRendererData;

  /**
   * A stack of all the paused mRenderer and mCallWhenReleased.
   * Whenever a new mRenderer is added as pause, the replaced one is pushed on that stack along
   * with its callWhenReleased.
   */
  private final ArrayList<InternalRendererData> mPausedRenderers =
          new ArrayList<InternalRendererData>();

  /// The listener class, if used with OpenGL context event listener, or null
  private RenderEventListener mRenderEventListener;

  /// The current render surface dimensions
  private int mSizeX;
  private int mSizeY;
  
  /**
   * Used to capture each drawn frame while the MySpinServerSDK is connected, and skipped when
   * null.
   */
  MySpinSurfaceViewHandle mhandle = null;
  
  public void setMySpinHandle(MySpinSurfaceViewHandle newHandle) {
	  mhandle = newHandle;
  }
  
  /**
   * Guarded by this object's monitor; it is set by the render thread and cleared by waitFrame().
   */
  boolean ready = false;
  
  /**
   * Blocks until the next frame has been drawn.
   */
  public void waitFrame() {
	  // Clearing ready before waiting makes the caller wait for a frame drawn after this call, not
	  // one drawn earlier. The loop handles spurious wakeups, and an interrupt does not end the
	  // wait.
	  synchronized (this) {
		  System.out.println("Waiting for data...");
		  ready = false;
		  while( !ready ) {
			  try {
				  wait();				
			  } catch (InterruptedException e) {
				  e.printStackTrace();
			  }
		  }
		  System.out.println("Sending data...");
	  }	
  }

  /**
   * Constructs a viewport renderer.
   *
   * @param screenshotState reference to re-usable flags to handle screenshot requests
   */
  public ViewportViewRenderer(ScreenshotState screenshotState) {
    mScreenshotState = screenshotState;
  }

  /**
   * Setup function to be called before the rendering thread is started, in order to finalize
   * the configuration of the object.
   * The listener is notified when a rendering context is acquired, when a rendering operation
   * has completed and when the context has been released.
   * @param listener the EventListener to hook to the thread and drawing
   */
  public void setup(RenderEventListener listener) {
    mRenderEventListener = listener;
  }

  /**
   * Cleanup function to be called after the rendering thread was terminated, in order to free
   * the remaining managed resources.
   */
  public void destroy() {
    // The pending renderer is dropped and the current one is released. Both callbacks run on the
    // caller's thread.
    synchronized (mRendererData) {
      if (mNewRendererData != null) {
        if (mNewRendererData.mCallWhenReleased != null) {
          mNewRendererData.mCallWhenReleased.run();
        }
        mNewRendererData = null;
      }
      if (mRendererData.mCallWhenReleased != null) {
        mRendererData.mCallWhenReleased.run();
        mRendererData.mCallWhenReleased = null;
      }
      mRendererData.mRenderer = null;
    }
  }

  /**
   * Sets an internal renderer to be displayed.
   * @param internalRenderer the new renderer to be shown on the SurfaceView
   * @param callWhenReleased a Runnable to be executed when the renderer is replaced from
   *                         mRenderer by another. Can be null
   *                         if no operation needs to be performed when the renderer is removed
   *                         from the view.
   * @param pauseExistingRenderer if true, then the new renderer will replace the existing one, but
   *                              the existing one will be re-enabled when this renderer is removed.
   */
  public void setInternalRenderer(InternalRenderer internalRenderer, Runnable callWhenReleased,
                                  boolean pauseExistingRenderer) {
    synchronized (mRendererData) {
      if (mNewRendererData != null) {
        // There is already a pending renderer change, which is released immediately,
        // unlike the current one.
        if (mNewRendererData.mCallWhenReleased != null) {
          mNewRendererData.mCallWhenReleased.run();
        }
        
        // Special case: multiple calls to the same renderer force-release the pending one.
        if (mNewRendererData.mRenderer == internalRenderer) {
          mNewRendererData.mCallWhenReleased = callWhenReleased;
          return;
        }
      }

      mNewRendererData = null;

      // Easy case: we are already using the same internal renderer.
      if (internalRenderer == mRendererData.mRenderer) {
        if (mRendererData.mCallWhenReleased != null) {
          mRendererData.mCallWhenReleased.run();
        }
        mRendererData.mCallWhenReleased = callWhenReleased;
        return;
      } else {
        // Un-pause all renderers up to the one to be un-paused.
        // Find the index of the one to replace.
        boolean wantUnPause = mRendererData.mPauseExistingRenderer;
        if (wantUnPause) {
          boolean renderFound = false;

          InternalRendererData paused;
          for (int i = mPausedRenderers.size() - 1; i >= 0; i--) {
            paused = mPausedRenderers.get(i);
            if ((paused.mRenderer == internalRenderer) &&
                (paused.mCallWhenReleased == callWhenReleased)) {
              renderFound = true;
              // The release data. Note that the renderer will be actually released only at the
              // next switch.
              mNewRendererData = paused;
              mNewRendererData.mWasPaused = true;
              mPausedRenderers.remove(i);
              mRendererData.mPauseExistingRenderer = false; // If we unpause without a pair, the
              // current renderer is no longer a pauser.
              break;
            }
          }

          if (!renderFound) {
            Logger.e(LOG_TAG, "Cannot resume a renderer after a paused one as it wasn't found");

            // mNewRendererData is already null here, so a failed resume leaves the current
            // renderer in place with no switch queued.
            throw new IllegalArgumentException("Cannot resume a renderer after a paused one " +
                    "as it wasn't found");
          }
        }

        if (pauseExistingRenderer) {
          // A copy is pushed, because mRendererData is overwritten in place at the next switch.
          mPausedRenderers.add(new InternalRendererData(
              mRendererData.mRenderer, mRendererData.mCallWhenReleased,
              mRendererData.mPauseExistingRenderer));
        }

        // We will release the current renderer only when the one that replaces it has been able
        // to fully display one frame.
        if (mNewRendererData == null) {
          mNewRendererData = new InternalRendererData(internalRenderer, callWhenReleased,
                                                      pauseExistingRenderer);
        }
      }
    }
  }

  /**
   * Fills the inner data with mNewRendererData as mRenderer, and runs the release callback of
   * the one currently used unless the new one pauses it.
   * Assumes that mNewRendererData is valid.
   */
  private void updateInternalRendererData() {
    assert(mNewRendererData != null);

    // A renderer being paused keeps its callback, since it is run later when the paused copy is
    // resumed and replaced.
    if (mRendererData.mCallWhenReleased != null && !mNewRendererData.mPauseExistingRenderer) {
      mRendererData.mCallWhenReleased.run();
    }
    // Fields are copied rather than replacing the object, because mRendererData is final and is
    // the lock for every switch.
    mRendererData.mRenderer = mNewRendererData.mRenderer;
    mRendererData.mCallWhenReleased = mNewRendererData.mCallWhenReleased;
    mRendererData.mPauseExistingRenderer = mNewRendererData.mPauseExistingRenderer;
    mRendererData.mWasPaused = mNewRendererData.mWasPaused;

    mNewRendererData = null;
  }

  // SurfaceViewMGL.Renderer
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    if (mRenderEventListener != null) {
      mRenderEventListener.onRenderThreadStarted();
    }

    synchronized (mRendererData) {
      // The pending switch is applied first so that the renderer actually shown receives
      // onSurfaceCreated.
      if (mNewRendererData != null) {
        updateInternalRendererData();
      }

      if (mRendererData.mRenderer != null) {
        mRendererData.mRenderer.onSurfaceCreated(gl);
      }

      // Paused renderers share the new context and are resumed without onSurfaceCreated
      // (mWasPaused), so they are initialized here.
      for (InternalRendererData d : mPausedRenderers) {
        if (d.mRenderer != null) {
          d.mRenderer.onSurfaceCreated(gl);
        }
      }
    }
  }

  // SurfaceViewMGL.Renderer
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
   synchronized (mRendererData) {
      if (mNewRendererData != null) {
        // A paused renderer keeps its GL resources for when it is resumed, so it is not destroyed.
        if (mRendererData.mRenderer != null && !mNewRendererData.mPauseExistingRenderer) {
          mRendererData.mRenderer.onContextDestroyed(gl);
        }
        updateInternalRendererData();
        if (mRendererData.mRenderer != null) {
          mRendererData.mRenderer.onSurfaceCreated(gl);
        }
      }

      if (mRendererData.mRenderer != null) {
        mRendererData.mRenderer.onSurfaceChanged(gl, width, height);
      }
      // The size is kept so that a renderer switched in during onDrawFrame can receive
      // onSurfaceChanged. It stays 0x0 until the first onSurfaceChanged.
      mSizeX = width;
      mSizeY = height;
    }
  }

  // SurfaceViewMGL.Renderer
  @Override
  public void onDrawFrame(GL10 gl) {
    synchronized (mRendererData) {
      if (mNewRendererData != null) {
        // A paused renderer keeps its GL resources for when it is resumed, so it is not destroyed.
        if (mRendererData.mRenderer != null && !mNewRendererData.mPauseExistingRenderer) {
          mRendererData.mRenderer.onContextDestroyed(gl);
        }
        updateInternalRendererData();
        if (mRendererData.mRenderer != null) {
          // A resumed renderer still has its GL resources, so only the size is re-sent.
          if (!mRendererData.mWasPaused) {
            mRendererData.mRenderer.onSurfaceCreated(gl);
          }
          mRendererData.mRenderer.onSurfaceChanged(gl, mSizeX, mSizeY);
        }
      }

      if (mRendererData.mRenderer != null) {
        mRendererData.mRenderer.onDrawFrame(gl, mScreenshotState);
        
        // The capture runs after onDrawFrame so it includes the frame just drawn.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
    		if (mhandle!=null)
    			mhandle.captureOpenGl();
    	} 
		
    	// Wake up any thread blocked in waitFrame().
    	synchronized (this)
    	{
    		// ready is only set after a renderer has drawn, so waitFrame() keeps blocking while no
    		// internal renderer is set. This lock is taken inside the mRendererData lock, and
    		// waitFrame() takes only this one.
    		if( !ready ) {  			
                System.out.println("Data prepared");
    			ready = true;
    			notifyAll();
    		} 
    	}
      }
    }
    // The listener is called outside the lock, and only when a renderer exists.
    if (mRenderEventListener != null && mRendererData.mRenderer != null) {
      mRenderEventListener.onFrameDrawCompleted();
    }
  }

  // SharingOpenGLContextProvider.Listener
  @Override
  public void onContextDestroyed(GL10 gl10) {
    // The listener hears of the stop before the renderers free their resources.
    if (mRenderEventListener != null) {
      mRenderEventListener.onRenderThreadStopped();
    }

    synchronized (mRendererData) {
      if (mRendererData.mRenderer != null) {
        mRendererData.mRenderer.onContextDestroyed(gl10);
      }

      for (InternalRendererData mPausedRenderer : mPausedRenderers) {
        if (mPausedRenderer.mRenderer != null) {
          mPausedRenderer.mRenderer.onContextDestroyed(gl10);
        }
      }
      // The pending renderer becomes current without onSurfaceCreated. It receives that call on
      // the next onSurfaceCreated.
      if (mNewRendererData != null) {
        updateInternalRendererData();
      }
    }
  }

  /**
   * Optional Interface used for the various event hooks.
   */
  public interface RenderEventListener {
    /**
     * Render thread was started and with it a new OpenGl context created.
     */
    void onRenderThreadStarted();

    /**
     * Render thread has completed a rendering frame.
     * It will only notify this event if an internal renderer is set.
     */
    void onFrameDrawCompleted();

    /**
     * Render thread was stopped.
     * Current OpenGl context was released.
     */
    void onRenderThreadStopped();
  }
}
