/*
 * Drives a map viewport on behalf of a ViewportView. It builds one shared MapViewInternalState and
 * hands it to a renderer, a touch listener, route and icon managers and a camera, then forwards
 * public calls to whichever of them owns the work. Work that needs the live MapViewport either
 * runs under the state's viewport lock or is posted to the state as a ViewportOperation. When the
 * renderer reports a new viewport, a callback replays anchor, POI visibility, icons, routes,
 * destinations, map size and active-route state onto it. Lifetime is reference counted from one,
 * and the last release tears the parts down.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableFloat;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MapController implements ViewportView.Client, ReferenceCountable {
    /**
     * Default camera rectangle and mode are only stored and returned here; nothing in this class
     * applies them to the camera.
     */
    private GeographicRect mDefaultCameraRect;
    private CameraMode mDefaultCameraMode = CameraMode.FOLLOW;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * controller, and camera-mode callbacks run on that thread.
     */
    private final Handler mHandler = new Handler();
    private static final String LOG_TAG = "MapController";
    private Engine mEngine;
    private final MapViewInternalState mState;
    private final MapViewRenderer mRenderer;
    private final MapViewTouchEventListener mTouchEventListener;
    private final MapViewAddedRouteManager mAddedRouteManager;
    private final MapViewAddedIconManager mAddedIconManager;
    private final Camera mCamera;
    private CameraModeChangeListener mCameraModeChangeListener;
    private POIIconVisibilityProvider mPOIIconVisibilityProvider;
    private IVehicleLocationProvider mVehicleLocationProvider;
    private MapViewActiveGuidanceListener mActiveRouteListener;
    /**
     * Fixed at construction; when false no active guidance listener is ever created, which
     * removeActiveRouteListener asserts.
     */
    private final boolean mShowActiveRoute;
    /**
     * Map size restored from a saved state; it is applied to a new viewport only when above zero.
     */
    private float mMapSize;
    /**
     * Shared with the renderer; onResume sets it back to false.
     */
    private final AtomicBoolean mHasFirstFrameBeenRendered;
    /**
     * Squared this gives the 3.24 zoom-out factor used in zoom, and its inverse, 0.308642, the
     * zoom-in factor.
     */
    private static final float ZOOM_INCREASE = 1.8f;

    private Rect mPadding;
    /**
     * Starts at 1 in the constructor, so the creator holds the first reference; read and changed
     * only under mRefCountLock.
     */
    private int mRefCount;
    private final Object mRefCountLock;
    private MapViewport.WeatherOverlay mWeatherOverlay;

    public static enum RouteType {
        MainRoute, AltRoute1, AltRoute2, AltRoute3;
    }

    public MapController(Context context, CameraModeChangeListener cameraModeChangeListener, MapInteractionListener mapInteractionListener,
                         Engine engine, String themeName, float screenDensity, POIIconVisibilityProvider poiIconVisibilityProvider,
                         boolean showActiveRoute, ExploreTimerListener exploreTimerListener, IVehicleLocationProvider vehicleLocationProvider, boolean stackPOIs,
                         String themesPath, Bundle savedState) {
        mMapSize = 0.0f;
        mHasFirstFrameBeenRendered = new AtomicBoolean();
        mPadding = new Rect();
        mRefCount = 1;
        mRefCountLock = new Object();
        Assert.assertNotNull(themesPath);
        mCameraModeChangeListener = cameraModeChangeListener;
        mEngine = engine;
        mPOIIconVisibilityProvider = poiIconVisibilityProvider;
        mVehicleLocationProvider = vehicleLocationProvider;
        final CameraModeStateChangeListener cameraModeStateChangeListener = new CameraModeStateChangeListener();
        mState = new MapViewInternalState(themesPath, themeName, cameraModeStateChangeListener);
        mRenderer = new MapViewRenderer(new RenderEventListener(), new ViewportCreationListener(), mState, mHasFirstFrameBeenRendered, engine, screenDensity, mVehicleLocationProvider, stackPOIs);
        mShowActiveRoute = showActiveRoute;
        mWeatherOverlay = MapViewport.WeatherOverlay.WeatherOverlay_NONE;
        // Only the map size is restored, from the "mapsize" key, and it reaches a viewport later
        // in onViewportCreate rather than here.
        if (savedState != null) {
            mMapSize = savedState.getFloat("mapsize");
        }
        // Must come after mState, mEngine and mShowActiveRoute are assigned, because it locks the
        // state and reads both fields.
        addActiveRouteListener();
        mTouchEventListener = new MapViewTouchEventListener(context, this, mState, mapInteractionListener, exploreTimerListener);
        mAddedRouteManager = new MapViewAddedRouteManager(mState);
        mAddedIconManager = new MapViewAddedIconManager(mState);
        mCamera = new Camera(mState, exploreTimerListener);
    }

    public void setEngine(Engine engine) {
        // Identity comparison; the listener is removed while mEngine still names the old engine,
        // so it leaves the old guidance manager, and a fresh one is registered with the new engine
        // after the renderer switches.
        if (engine != mEngine) {
            removeActiveRouteListener();
            mEngine = engine;
            mRenderer.setEngine(engine);
            addActiveRouteListener();
        }
    }

    public void setVehicleLocationProvider(IVehicleLocationProvider vehicleLocationProvider) {
        if (vehicleLocationProvider != mVehicleLocationProvider) {
            mVehicleLocationProvider = vehicleLocationProvider;
            mRenderer.setVehicleLocationProvider(vehicleLocationProvider);
        }
    }

    public void setPOIIconVisibilityProvider(final POIIconVisibilityProvider poiIconVisibilityProvider) {
        // The field is assigned only when the operation runs, and that same run reapplies every
        // icon type's visibility to the viewport it receives.
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport mapViewport) {
                mPOIIconVisibilityProvider = poiIconVisibilityProvider;
                updatePOIIconVisibility(mapViewport);
            }
        });
    }

    public void setDefaultCameraMode(final CameraMode defaultCameraMode) {
        mDefaultCameraMode = defaultCameraMode;
    }

    public CameraMode getDefaultCameraMode() {
        return mDefaultCameraMode;
    }

    public void setDefaultCameraRect(final GeographicRect defaultCameraRect) {
        mDefaultCameraRect = defaultCameraRect;
    }

    public GeographicRect getDefaultCameraRect() {
        return mDefaultCameraRect;
    }

    @Override
    public void retain() {
        synchronized (mRefCountLock) {
            ++mRefCount;
        }
    }

    @Override
    public void release() {
        synchronized (mRefCountLock) {
            // Only the caller that brings the count to zero falls through; the teardown runs
            // outside the lock, with the state destroyed last since removeActiveRouteListener
            // still locks it.
            Assert.assertTrue(mRefCount > 0);
            --mRefCount;
            if (mRefCount > 0) {
                return;
            }
        }
        mRenderer.destroy();
        removeActiveRouteListener();
        mAddedRouteManager.destroy();
        mState.destroy();
    }

    @Override
    public void logRefCount() {
        synchronized (mRefCountLock) {
            Logger.d("MapController", "ref count: " + mRefCount);
        }
    }

    @Override
    public ViewportViewRenderer.InternalRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        return mTouchEventListener != null && mTouchEventListener.onTouchEvent(motionEvent);
    }

    @Override
    public void onResume() {
        // Clears the flag shared with the renderer, so it reads false until it is set again.
        mHasFirstFrameBeenRendered.set(false);
    }

    @Override
    public void onPause() {
    }

    public CameraController getCamera() {
        return mCamera;
    }

    public GeographicCoord getGeographicCoordFromXY(final float screenX, final float screenY) {
        // Returns null when the state holds no viewport; the conversion runs under the viewport
        // lock.
        final MapViewInternalState mState = this.mState;
        GeographicCoord convertScreenToWorld;
        mState.lockViewport();
        try {
            convertScreenToWorld = null;
            final MapViewport viewport = mState.getViewport();
            if (viewport != null) {
                convertScreenToWorld = viewport.convertScreenToWorld(screenX, screenY);
            }
        } finally {
            this.mState.unlockViewport();
        }
        return convertScreenToWorld;
    }

    public Pair<Float, Float> getXYFromGeographicCoord(GeographicCoord position) {
        mState.lockViewport();

        Pair<Float, Float> result;
        try {
            // The conversion runs under the viewport lock and writes into two MutableFloat
            // holders, which are packed as (x, y).
            MapViewport viewport = mState.getViewport();
            MutableFloat x = new MutableFloat();
            MutableFloat y = new MutableFloat();
            viewport.convertWorldToScreen(position, x, y);
            result = Pair.create(x.mValue, y.mValue);
        } finally {
            mState.unlockViewport();
        }
        return result;
    }

    public GeographicCoord getVehiclePosition() {
        // Null when there is no vehicle location provider.
        return (this.mVehicleLocationProvider != null) ? this.mVehicleLocationProvider.getCurrent().mPosition : null;
    }

    public void beginIconTransaction() {
        this.mAddedIconManager.beginTransaction();
    }

    public void endIconTransaction() {
        this.mAddedIconManager.endTransaction();
    }

    public int addIcon(final MapIcon mapIcon) {
        return this.mAddedIconManager.addIcon(mapIcon);
    }

    public void removeIcon(final int iconID) {
        this.mAddedIconManager.removeIcon(iconID);
    }

    public ArrayList<MapIcon> getAddedIcons() {
        return this.mAddedIconManager.getAddedIcons();
    }

    public int addRoute(final RouteResult routeResult, final RouteType routeType, final boolean dimmed) {
        // Both route methods call the same manager method; the last argument is false here and
        // true in addRouteWithManeuvers.
        return this.mAddedRouteManager.addRoute(routeResult, routeType, dimmed, false);
    }

    public int addRouteWithManeuvers(final RouteResult routeResult, final RouteType routeType, final boolean dimmed) {
        return this.mAddedRouteManager.addRoute(routeResult, routeType, dimmed, true);
    }

    public void removeRoute(final int id) {
        this.mAddedRouteManager.removeRoute(id);
    }

    public void setDestinations(final SmartList<Location> list) {
        this.mAddedRouteManager.setDestinations(list);
    }

    public void setThemeName(final String themeName) {
        final ThemeManager themeManager = this.mState.getThemeManager();
        // Compare and set happen under the theme manager's monitor, which setDayMode also takes.
        // The null-aware comparison means an equal name, or null when the current name is null,
        // changes nothing and requests no new theme.
        synchronized (themeManager) {
            boolean same;
            if (themeName == null) {
                same = (themeManager.getThemeName() == null);
            } else {
                same = themeName.equals(themeManager.getThemeName());
            }
            if (!same) {
                themeManager.setThemeName(themeName);
                this.mState.setNeedsNewTheme(true);
            }
        }
    }

    public void setMapInteractionListener(final MapInteractionListener mapInteractionListener) {
        this.mTouchEventListener.setMapInteractionListener(mapInteractionListener);
    }

    public void setDayMode(final boolean day) {
        final ThemeManager themeManager = this.mState.getThemeManager();
        synchronized (themeManager) {
            // Only an actual change of day mode flags the state for a new theme.
            if (day != themeManager.getDayMode()) {
                themeManager.setDayMode(day);
                this.mState.setNeedsNewTheme(true);
            }
        }
    }

    public void setPadding(final Rect rect) {
        // The Rect is copied in here and out in getPadding, so callers' later edits don't affect
        // the anchor; the anchor is recomputed at once using the current heading setting.
        this.mPadding = new Rect(rect);
        this.updateAnchorPosition(this.getUseVehicleHeadingInFollowMode());
    }

    public Rect getPadding() {
        return new Rect(this.mPadding);
    }

    public void setCameraModeChangeListener(final CameraModeChangeListener mCameraModeChangeListener) {
        this.mCameraModeChangeListener = mCameraModeChangeListener;
    }

    public void setPosition(final GeographicCoord geographicCoord) {
        this.mState.lockViewport();
        try {
            final MutableFloat mutableFloat = new MutableFloat();
            final MutableFloat mutableFloat2 = new MutableFloat();
            final MapViewport viewport = this.mState.getViewport();
            // The target is projected to screen and a drag starting at that point is finished at
            // once; smoothing is then frozen before the camera switches to explore and moves to
            // the coordinate.
            viewport.convertWorldToScreen(geographicCoord, mutableFloat, mutableFloat2);
            viewport.startDragManipulation(mutableFloat.mValue, mutableFloat2.mValue);
            viewport.finishDragManipulation();
            viewport.freezeLocationSmoothing();
        } finally {
            this.mState.unlockViewport();
        }
        this.mCamera.explore();
        this.mCamera.setPosition(geographicCoord, false);
    }

    public void zoomTo(final GeographicCoord geographicCoord) {
        // A null coord leaves the rectangle unexpanded. Showing it and zooming by 0.0556 share one
        // camera transaction, which is ended in finally even if either call throws.
        final GeographicRect rectangle = new GeographicRect();
        if (geographicCoord != null) {
            rectangle.expandToIncludeCoord(geographicCoord);
        }
        final CameraController camera = this.getCamera();
        camera.beginTransaction();
        try {
            camera.showRectangle(rectangle);
            camera.zoom(0.055555556f);
        } finally {
            camera.endTransaction();
        }
    }

    public void zoom(final boolean zoomIn) {
        float zoomFactor;
        // Zooming in multiplies by 0.308642, which is 1 / 3.24; zooming out multiplies by 3.24,
        // which is 1.8 * 1.8.
        if (zoomIn) {
            zoomFactor = 0.308642f;
        } else {
            zoomFactor = 3.2399998f;
        }
        final CameraController camera = this.getCamera();
        camera.beginTransaction();
        try {
            camera.zoom(zoomFactor);
        } finally {
            camera.endTransaction();
        }
    }

    private final class RenderEventListener implements MapViewRenderer.RenderListener {
        @Override
        public void preRender() {
        }

        @Override
        public void preRenderLocked() {
            // Runs on each preRenderLocked callback, so the active guidance listener is updated
            // while the renderer holds its lock.
            if (MapController.this.mActiveRouteListener != null) {
                MapController.this.mActiveRouteListener.update();
            }
        }

        @Override
        public void postRenderLocked() {
        }

        @Override
        public void postRender() {
        }
    }

    private final class CameraModeStateChangeListener implements CameraModeState.ChangeListener {
        @Override
        public void onCameraModeChange(final CameraMode cameraMode) {
            // The listener field is read only when the Runnable runs, so a listener set in between
            // receives the change, and a null listener drops it.
            MapController.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MapController.this.mCameraModeChangeListener != null) {
                        MapController.this.mCameraModeChangeListener.onCameraModeChange(cameraMode);
                    }
                }
            });
        }

        @Override
        public void on3DModeChange(final boolean is3D) {
        }

        @Override
        public void onUseVehicleHeadingInFollowModeChange(final boolean useVehicleHeadingInFollowMode) {
            // A heading toggle moves the anchor between 77% and 50% of the padded height.
            MapController.this.updateAnchorPosition(useVehicleHeadingInFollowMode);
        }
    }

    private final class ViewportCreationListener implements MapViewRenderer.ViewportCreationListener
    {
        @Override
        public void onViewportCreate(final MapViewport mapViewport, final int sizeX, final int sizeY) {
            // Reapplies the anchor, POI visibility, added icons, routes and destinations to the
            // new viewport, then the saved map size when positive, and points the active route
            // listener at it.
            MapController.this.updateAnchorPosition(mapViewport, sizeX, sizeY, MapController.this.getUseVehicleHeadingInFollowMode());
            MapController.this.updatePOIIconVisibility(mapViewport);
            MapController.this.mAddedIconManager.restoreAllIcons(mapViewport);
            MapController.this.mAddedRouteManager.addAllRoutes(mapViewport);
            MapController.this.mAddedRouteManager.setAllDestinations(mapViewport);
            if (MapController.this.mMapSize > 0.0f) {
                mapViewport.setMapSize(MapController.this.mMapSize);
            }
            if (MapController.this.mActiveRouteListener != null) {
                MapController.this.mActiveRouteListener.setViewport(mapViewport);
            }
        }

        @Override
        public void onViewportDestroy(final MapViewport mapViewport) {
            // The guidance listener is detached before the managers remove their routes and icons
            // from the viewport being destroyed.
            if (MapController.this.mActiveRouteListener != null) {
                MapController.this.mActiveRouteListener.setViewport(null);
            }
            MapController.this.mAddedRouteManager.removeAllRoutes(mapViewport);
            MapController.this.mAddedIconManager.removeAllIcons(mapViewport);
        }
    }

    private void addActiveRouteListener() {
        // Nothing is created without showActiveRoute and an engine. The listener is registered
        // under the viewport lock and attached at once if a viewport exists; otherwise
        // onViewportCreate attaches it.
        if (this.mShowActiveRoute && this.mEngine != null) {
            this.mState.lockViewport();
            try {
                this.mActiveRouteListener = new MapViewActiveGuidanceListener(this.mEngine);
                this.mEngine.getActiveGuidanceManager().addListener(this.mActiveRouteListener);
                final MapViewport viewport = this.mState.getViewport();
                if (viewport != null) {
                    this.mActiveRouteListener.setViewport(viewport);
                }
            }
            finally {
                this.mState.unlockViewport();
            }
        }
    }

    private void removeActiveRouteListener() {
        this.mState.lockViewport();
        try {
            if (this.mActiveRouteListener != null) {
                // A non-null listener implies showActiveRoute. It is unregistered, detached and
                // cleared, so addActiveRouteListener can build a new one.
                Assert.assertTrue(this.mShowActiveRoute);
                this.mEngine.getActiveGuidanceManager().removeListener(this.mActiveRouteListener);
                this.mActiveRouteListener.setViewport(null);
                this.mActiveRouteListener = null;
            }
        }
        finally {
            this.mState.unlockViewport();
        }
    }

    private final boolean getUseVehicleHeadingInFollowMode() {
        final CameraModeState cameraModeState = this.mState.getCameraModeState();
        // Read under the camera mode state's own lock.
        cameraModeState.lock();
        try {
            return cameraModeState.getUseVehicleHeadingInFollowMode();
        }
        finally {
            cameraModeState.unlock();
        }
    }

    private void updateAnchorPosition(final boolean useVehicleHeadingInFollowMode) {
        // Viewport sizes are read from the state when the operation runs, not when it is posted.
        this.mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport mapViewport) {
                MapController.this.updateAnchorPosition(mapViewport, MapController.this.mState.getViewportSizeX(), MapController.this.mState.getViewportSizeY(), useVehicleHeadingInFollowMode);
            }
        });
    }

    public void setWeatherOverlay(MapViewport.WeatherOverlay overlay)  {
        // The operation reads the field, not the argument, so if several overlays are set before
        // the operations run, each run applies the latest one.
        this.mWeatherOverlay = overlay;
        this.mState.postViewportOperation(
                new MapViewInternalState.ViewportOperation() {
                    @Override
                    public void run(final MapViewport viewport) {
                        viewport.setWeatherOverlay(MapController.this.mWeatherOverlay);
                    }
                }
        );
    }

    private void updateAnchorPosition(final MapViewport mapViewport, final int sizeX, final int sizeY, final boolean useVehicleHeadingInFollowMode) {
        // Example: sizeX 1000, sizeY 800 and padding left 100, right 0, top 50, bottom 150 give
        // anchorX = 100 + 900 * 0.5 = 550, and anchor y = 50 + 0.77 * 600 = 512 with vehicle
        // heading or 50 + 0.5 * 600 = 350 without.
        final float anchorX = this.mPadding.left + (sizeX - this.mPadding.left - this.mPadding.right) * 0.5f;
        final float paddingTop = this.mPadding.top;
        float verticalRatio;
        if (useVehicleHeadingInFollowMode) {
            verticalRatio = 0.77f;
        }
        else {
            verticalRatio = 0.5f;
        }
        mapViewport.setAnchorPosition(anchorX, paddingTop + verticalRatio * (sizeY - this.mPadding.top - this.mPadding.bottom), false);
    }

    private void updatePOIIconVisibility(final MapViewport mapViewport) {
        if (this.mPOIIconVisibilityProvider != null) {
            // Each type except UNKNOWN and NUM takes its visibility from the provider; without a
            // provider only UNKNOWN is set, to false.
            for (final POIIconType poiIconType : POIIconType.values()) {
                if (poiIconType != POIIconType.POIIconType_UNKNOWN) {
                    if (poiIconType == POIIconType.POIIconType_NUM) {
                        continue;
                    }
                    mapViewport.setPOIIconVisibility(poiIconType, this.mPOIIconVisibilityProvider.get(poiIconType));
                }
            }
        }
        else {
            mapViewport.setPOIIconVisibility(POIIconType.POIIconType_UNKNOWN, false);
        }
    }

    public float getMapControllerState() {
        try {
            // Returns 0 when no viewport exists, otherwise the viewport's current map size, read
            // under the viewport lock.
            this.mState.lockViewport();
            if (this.mState.getViewport() == null) {
                return 0.0f;
            }
            return this.mState.getViewport().getMapSize();
        } finally {
            this.mState.unlockViewport();
        }
    }

}
