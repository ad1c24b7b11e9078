package com.quanotra.SmartEco.UI.Viewport.Map;

import android.graphics.PointF;
import android.os.SystemClock;

import com.quanotra.AppUtils.MapAutoZoomer;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotGrabber;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotState;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.mutable.MutableFloat;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

final class MapViewRenderer implements ViewportViewRenderer.InternalRenderer {
    public interface RenderListener {
        void preRender();
        void preRenderLocked();
        void postRenderLocked();
        void postRender();
    }
    public interface ViewportCreationListener {
        void onViewportCreate(MapViewport viewport, int width, int height);
        void onViewportDestroy(MapViewport viewport);
    }

    private static final boolean NO_MAP_DRAW = false;
    private final AtomicBoolean        mFirstFrameBeenRendered;
    private final boolean mStackPOIs;
    private Engine             mEngine;
    private IVehicleLocationProvider mVehicleLocationProvider;
    private final MapViewInternalState mState;
    private final float                                       mDisplayDensity;
    private final RenderListener                              mRenderListener;
    private final ViewportCreationListener                    mViewportCreationListener;
    private final ScreenshotGrabber                         mScreenshotGrabber = new ScreenshotGrabber();
    private MapAutoZoomer mMapAutoZoomer;
    private boolean mWasZooming;

    /**
     * Stores state of a viewport that is about to be destroyed so that it can be restored for the new
     * one. This is useful when the GL context is temporarily destroyed and recreated while viewing
     * the map to save some settings (such as orientation).
     */
    private static class SavedViewportParameters {
        public final GeographicCoord mPosition;
        public final float           mHeading;
        public final float           mMapSize;
        public final boolean         m3DMode;
        public final PointF          mAnchorPositionFactor;

        public SavedViewportParameters(
                GeographicCoord position,
                float           heading,
                float           mapSize,
                boolean         is3Dmode,
                PointF          anchorPositionFactor) {
            mPosition             = position;
            mHeading              = heading;
            mMapSize              = mapSize;
            m3DMode               = is3Dmode;
            mAnchorPositionFactor = anchorPositionFactor;
        }
    }
    private SavedViewportParameters mSavedViewportParameters;
    private long mLastDrawTime;

    public MapViewRenderer(RenderListener                                    renderListener,
    							   ViewportCreationListener                          viewportCreationListener,
    							   MapViewInternalState                              state,
    							   AtomicBoolean                                     firstFrameBeenRendered,
    							   Engine                                        engine,
    							   float                                             displayDensity,
    							   IVehicleLocationProvider                          vehicleLocationProvider,
    							   boolean                                           stackPOIs) {
        mRenderListener           = renderListener;
        mViewportCreationListener = viewportCreationListener;
        mState                    = state;
        mFirstFrameBeenRendered   = firstFrameBeenRendered;
        mEngine                   = engine;
        mDisplayDensity           = displayDensity;
        mVehicleLocationProvider  = vehicleLocationProvider;
        mStackPOIs                = stackPOIs;
    }

    public void setEngine(Engine engine) {
    	/*
    	 * Make sure viewport changes when engine changes (e.g. after detach/attach).
    	 * Use lockViewport to ensure that this doesn't happen while viewport conditions change (i.e.
    	 * during onDrawFrame, onSurfaceChanged or onSurfaceCreated)
    	 */
        mState.lockViewport();
        try {
        	// The viewport is dropped only on an actual engine change. The replacement is created
        	// lazily in onDrawFrame.
        	if (engine != mEngine) {
        		mEngine = engine;
        		destroyViewport();
        	}
        } finally {
            mState.unlockViewport();
        }
    }

    public void setVehicleLocationProvider(IVehicleLocationProvider vehicleLocationProvider) {
        mState.lockViewport();
        try {
        	mVehicleLocationProvider = vehicleLocationProvider;
        } finally {
            mState.unlockViewport();
        }
    }

    /**
     * The viewport is expected to be destroyed already, through onContextDestroyed, before this
     * runs.
     */
    public void destroy() {
    	mEngine = null;
    	if (mMapAutoZoomer != null) {
    		mMapAutoZoomer.destroy();
    		mMapAutoZoomer = null;
    	}

    	MapViewport oldViewport = mState.getViewport();
    	Assert.assertNull(oldViewport);
    }

    /**
     * Assumes a viewport exists whenever apply is true, because the zoomer is created and
     * destroyed together with the viewport.
     */
    private void updateAutoZoomer(boolean apply, long currentTime, float timeInterval) {
    	Assert.assertNotNull(mEngine);
    	// The zoomer is reset only when auto-zoom turns on after being off, so a zoom that is
    	// already running keeps its state.
    	if (apply && !mWasZooming)
    		mMapAutoZoomer.reset();
		mWasZooming = apply;

    	if (apply) {
    		ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
    		// elapsedRealtime milliseconds are passed as seconds in double precision.
    		mMapAutoZoomer.performZoom(activeGuidanceManager, currentTime / 1000., timeInterval);
    	}
    }

    private void updateAndRenderMap(MapViewport viewport) {
    	Assert.assertNotNull(viewport);

    	/*
    	 *  Remember current values to ensure that they are not changing in any state
		 *  returned by listener.
		 */
        MapViewport.LocationIndicatorType    locationIndicatorType;
        MapViewport.LocationIndicatorSource  locationIndicatorSource;
		IVehicleLocationProvider.Result locationProviderResult = mVehicleLocationProvider.getCurrent();
		switch (mEngine.getLocationProvider().getMapMatchingMode()) {
			case MAPMATCHINGMODE_VEHICLE:
				locationIndicatorType = MapViewport.LocationIndicatorType.LocationIndicatorType_VEHICLE;
				break;
			case MAPMATCHINGMODE_PEDESTRIAN:
				locationIndicatorType = MapViewport.LocationIndicatorType.LocationIndicatorType_PEDESTRIAN;
				break;
			default:
				Assert.fail("Unhandled map matching mode!");
				locationIndicatorType = MapViewport.LocationIndicatorType.LocationIndicatorType_VEHICLE;
		}
		viewport.updateLocationIndicator(locationIndicatorType,
				MapViewport.LocationIndicatorSource.LocationIndicatorSource_NAVIGATION,
				locationProviderResult.mPosition,
				locationProviderResult.mHeading);

        if (mEngine.getLocationProvider().isSimulating())
        	locationIndicatorSource = MapViewport.LocationIndicatorSource.LocationIndicatorSource_SIMULATION;
        else if (locationProviderResult.mIsCurrent)
        	locationIndicatorSource = MapViewport.LocationIndicatorSource.LocationIndicatorSource_FREE;
        else
        	locationIndicatorSource = MapViewport.LocationIndicatorSource.LocationIndicatorSource_NONE;
		viewport.updateLocationIndicator(locationIndicatorType, locationIndicatorSource,
				locationProviderResult.mPosition, locationProviderResult.mHeading);

		boolean firstFrameRendered;
		CameraModeState cameraState = mState.getCameraModeState();
		cameraState.lock();
		boolean followVehicleOnMap;
		boolean applyAutoZoom;
		long   currentTime;
		float timeInterval;
		// All camera settings are read under the camera lock so one frame uses a consistent mode,
		// auto-zoom, heading and 3D setting. update and render run after unlock.
		try {
			// FOLLOW/FREE state, zoom level and camera tilt for the viewport
			followVehicleOnMap = cameraState.getMode() == CameraMode.FOLLOW;
			applyAutoZoom      = followVehicleOnMap  && cameraState.getAutoZoomEnabled();
			// getAndSet returns the previous value, so this is true only for the first frame drawn
			// with the shared flag, across all renderers that share it.
			firstFrameRendered = !mFirstFrameBeenRendered.getAndSet(true);
			if (followVehicleOnMap)
				viewport.setPosition(locationProviderResult.mPosition, firstFrameRendered);
			currentTime  = SystemClock.elapsedRealtime();
			// Milliseconds to seconds. For example, frames 33 ms apart give 0.033.
			timeInterval = (float)(currentTime - mLastDrawTime) / 1000.0f;
			// Update the Autozoomer.
			updateAutoZoomer(applyAutoZoom, currentTime, timeInterval);

			if (followVehicleOnMap)
				viewport.setHeading(cameraState.getUseVehicleHeadingInFollowMode()
						? locationProviderResult.mHeading : 0.0f);
			viewport.set3DMode(cameraState.get3DMode());
    	} finally {
        	cameraState.unlock();
    	}
        viewport.update(timeInterval);
    	// Stamped after update so the next interval measures from this frame.
    	mLastDrawTime = currentTime;

    	viewport.render();
    }

    @Override
	public void onDrawFrame(GL10 gl, ScreenshotState screenshotState) {
    	try {
    		/*
    		 * Notify the listener about the start of rendering.
    		 * Order of operations is important - the first listener call must be done before acquiring
    		 * the viewport lock.
    		 */
    		if (mRenderListener != null)
    			mRenderListener.preRender();

    		/*
    		 * The lock must be acquired before accessing the viewport. Otherwise there is a risk that
    		 * the viewport operations would be executed inside the scope of viewport creation/
    		 * destruction.
    		 */
    		mState.lockViewport();
    		try {
    			MapViewport viewport = mState.getViewport();

		    	/*
		    	 * If the viewport does not exist, create it. This can happen even if the surface exists
		    	 * already (e.g. when attaching to the core again).
		    	 */
		    	if (viewport == null && mEngine != null &&
		    		mVehicleLocationProvider != null) {
		    		// Creation is deferred until the first frame when an engine is attached while
		    		// a surface already exists.
		    		createViewport(mState.getViewportSizeX(), mState.getViewportSizeY());
		    		viewport = mState.getViewport();
		    	}

		    	// Run any operations relying on the viewport that were posted since the last rendered frame
		    	if (viewport != null)
		    		mState.runPendingViewportOperations();

		    	if (mRenderListener != null)
		    		mRenderListener.preRenderLocked();

		    	// Do the actual rendering
		    	try {
		    		if (viewport != null && mVehicleLocationProvider != null)
		    			updateAndRenderMap(viewport);

		    		// The screenshot state is updated even when no map was drawn this frame.
		    		mScreenshotGrabber.updateScreenshotState(screenshotState, gl);
		    	} finally {
		    		if (mRenderListener != null)
		    			mRenderListener.postRenderLocked();
		    	}
    		} finally {
    			mState.unlockViewport();
    		}
    	} finally {
    		if (mRenderListener != null)
    			mRenderListener.postRender();
    	}
    }

    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
    	mScreenshotGrabber.setSurfaceSize(width, height);

    	/*
    	 * Use lockViewport to ensure that viewport is not destroyed while it is being changed here
    	 * (e.g. it could happen that a new viewport is created right after an old one is destroyed in
    	 * onSurfaceCreated()).
    	 */
		mState.lockViewport();
		try {
			// The size is stored first so a viewport created later, once an engine is attached,
			// uses the current surface size.
			mState.storeViewportSize(width, height);

			MapViewport viewport = mState.getViewport();
	    	if (viewport == null) {
	    		/*
	    		 * Engine can be null immediately after detach from core and also if initialization
	    		 * fails. If engine is null, the surface size will still be remembered so that later,
	    		 * if the engine is attached, a viewport can be created immediately with appropriate size.
	    		 */
	    		if (mEngine != null &&
	    			mVehicleLocationProvider != null)
	    			createViewport(width, height);
	    	} else {
	    		viewport.resize(width, height);
	    	}
		} finally {
			mState.unlockViewport();
		}
	}

    @Override
	public void onSurfaceCreated(GL10 gl) {
    	/*
    	 * Destroy the viewport if it still exists. The JNI thread may not be initialized yet, so
    	 * initialize it explicitly first.
    	 */
    	Engine.checkJNIThreadInit();
        // A new surface means a new GL context, so any viewport bound to the old one is destroyed.
        // The next frame or surface change creates a replacement.
        onContextDestroyed(gl);
	}

    @Override
	public void onContextDestroyed(GL10 gl) {
    	/*
    	 * Destroy the viewport because it points to the OpenGL context which is now being
    	 * destroyed. Use lockViewport to ensure that viewport is not destroyed while it is being
    	 * changed elsewhere.
    	 */
		mState.lockViewport();
		try {
			destroyViewport();
		} finally {
			mState.unlockViewport();
		}
	}

    private void createViewport(int width, int height) {
    	ThemeManager themeManager = mState.getThemeManager();
    	MapViewport  newViewport;
    	// Holding the theme manager's monitor keeps createTheme, viewport creation and clearing
    	// the new-theme flag together as one step.
    	synchronized (themeManager) {
    		// Create the viewport with the theme data
    		Theme theme = themeManager.createTheme();
    		try {
    		    newViewport = mEngine.createMapViewport(2, width, height, theme, mDisplayDensity, mStackPOIs);
    		} finally {
    			// The theme is released even if viewport creation throws. The viewport is built
    			// from it in the call above.
    			theme.release();
    		}
    		mState.setNeedsNewTheme(false);
    	}

    	float           heading;
    	GeographicCoord position;
    	if (mSavedViewportParameters != null) {
	    	// The saved anchor fraction is multiplied by the new size, so the anchor keeps its
	    	// relative place when the surface size changes across a context loss.
	    	newViewport.setAnchorPosition(width  * mSavedViewportParameters.mAnchorPositionFactor.x,
	    								  height * mSavedViewportParameters.mAnchorPositionFactor.y,
	    								  false);
	    	newViewport.setMapSize(mSavedViewportParameters.mMapSize);
	    	newViewport.set3DMode(mSavedViewportParameters.m3DMode);
	    	heading  = mSavedViewportParameters.mHeading;
	    	position = mSavedViewportParameters.mPosition;
	    	// Cleared so that only the first viewport after a destroy restores the old state.
	    	// Later ones start from the vehicle location.
	    	mSavedViewportParameters = null;
    	} else {
			IVehicleLocationProvider.Result result = mVehicleLocationProvider.getCurrent();
	    	heading  = result.mHeading;
	    	position = result.mPosition;
    	}

        newViewport.setHeading(heading);
    	newViewport.setPosition(position, true);

    	newViewport.setShowTrafficIcons(
    			EngineServiceParameters.getInstance().isAppDebugFlagSet("alwaysShowTrafficIcons"));
    	newViewport.setShowSafetyAlerts(
    			EngineServiceParameters.getInstance().isAppDebugFlagSet("alwaysShowSafetyAlerts"));

		// The listener sees the new viewport before it is published through mState.
		if (mViewportCreationListener != null)
			mViewportCreationListener.onViewportCreate(newViewport, width, height);
		mState.setViewport(newViewport);
		// Resets the frame clock so the first update interval counts from creation, not from the
		// last frame of a previous viewport.
		mLastDrawTime = SystemClock.elapsedRealtime();

		// Each viewport gets its own auto-zoomer. destroyViewport disposes of it.
		mMapAutoZoomer = new MapAutoZoomer(newViewport);
    }

    private void destroyViewport() {
    	if (mMapAutoZoomer != null) {
    		mMapAutoZoomer.destroy();
    		mMapAutoZoomer = null;
    	}

    	MapViewport viewport = mState.getViewport();
    	if (viewport != null) {
    		// Pending operations run while the viewport is still registered, so nothing posted for
    		// it is left to run against the next viewport.
    		mState.runPendingViewportOperations();

    		int viewportWidth  = mState.getViewportSizeX();
    		int viewportHeight = mState.getViewportSizeY();
    		// The viewport is unregistered and the listener told before destroy(). Its state is
    		// read below because it is not usable after destroy().
    		mState.setViewport(null);
    		if (mViewportCreationListener != null)
    			mViewportCreationListener.onViewportDestroy(viewport);

    		MutableFloat anchorX = new MutableFloat();
    		MutableFloat anchorY = new MutableFloat();
    		viewport.getAnchorPosition(anchorX, anchorY);
    		// Stores the anchor as a fraction of the old viewport size so it can be scaled to a
    		// new size. For example, an anchor at 240,600 on a 480x800 viewport gives 0.5,0.75,
    		// which becomes 360,960 on a 720x1280 viewport.
    		PointF anchorPositionFactor = new PointF(anchorX.mValue / viewportWidth,
    												 anchorY.mValue / viewportHeight);

    		/*
    		 * Remember current values so that a new viewport can be initialized to the same state.
    		 * This allows seamless recovery after GL context is lost but the map is still supposed to
    		 * be visible.
    		 */
    		mSavedViewportParameters = new SavedViewportParameters(viewport.getPosition(),
    															   viewport.getHeading(),
    															   viewport.getMapSize(),
    															   viewport.get3DMode(),
    															   anchorPositionFactor);
        	// Saved parameters are used once, by the next createViewport call. A second destroy
        	// without a create in between overwrites them.
        	viewport.destroy();
    	}
	}
}
