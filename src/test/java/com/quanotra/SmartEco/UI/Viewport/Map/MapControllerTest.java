/*
 * Exercises MapController driving a ViewportView over a real engine and its GPS listener. setUp
 * installs map data in a temporary folder, binds the location service through Robolectric and
 * starts the engine and listener. It builds the view with a frame scheduler that asks for renders
 * and a render listener that counts drawn frames. It then attaches the controller, engine and
 * vehicle provider, and fires the surface callbacks by hand at 320x240. Tests feed fixes through
 * gps(), wait with frame() and inject drags. They check screen and coordinate conversions, camera
 * modes and what the single engine viewport holds.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.Location.LocationProviderService;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.VehicleLocationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A map view set up as MapFragment sets it up, on a 320x240 surface: the view, the controller as its client,
 * then the engine and the vehicle provider fed by the engine's GPS listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    /**
     * GATE lies 0.0045 degrees of latitude north of START, and HALL the same amount of longitude
     * east of GATE.
     */
    private static final GeographicCoord START = new GeographicCoord(37.7750, -122.4200);
    private static final GeographicCoord GATE = new GeographicCoord(37.7795, -122.4200);
    private static final GeographicCoord HALL = new GeographicCoord(37.7795, -122.4155);
    /** Where MapController anchors the vehicle (heading up): centred across, 77% down. */
    private static final float ANCHOR_X = 160;
    /**
     * 0.77 × 240 = 184.8 px from the top of the surface.
     */
    private static final float ANCHOR_Y = 0.77f * 240;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Released on the render thread once per drawn frame; frame() waits on it.
     */
    private final Semaphore mFrames = new Semaphore(0);
    /**
     * Camera modes in the order the listener reports them; the second test compares the whole
     * list.
     */
    private final List<CameraMode> mModes = new ArrayList<CameraMode>();
    private ServiceController<LocationProviderService> mLocationService;
    private Engine mEngine;
    private GPSLocationListener mGPSListener;
    private ViewportView mView;
    private MapController mController;

    @Before
    public void setUp() throws Exception {
        Phone.installMapData(mFolder.getRoot().getPath());
        EngineServiceParameters params = new MainEngineServiceParams((MainApplication) mApp);
        // Made the registered instance here; tearDown registers null so the next test starts
        // without it.
        EngineServiceParameters.registerInstance(params);
        // The engine and its GPS listener as EngineService starts them, the location service bound as the phone binds it.
        mLocationService = Robolectric.buildService(LocationProviderService.class).create();
        // Makes bindService for this intent connect to the service's own binder.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, LocationProviderService.class),
                new ComponentName(mApp, LocationProviderService.class), mLocationService.get().onBind(null));
        WrappedLocationManager.getSharedInstance().connectToService(mApp, params.createLastGPSFixManager());
        // Runs main-looper work posted by the bind and connect before the engine starts.
        shadowOf(Looper.getMainLooper()).idle();
        EngineManager manager = EngineManager.getEngineManager();
        manager.startEngineInit(mFolder.getRoot().getPath(), null, null, null, null, mApp, null, null);
        manager.startLocationListener(params.createLastGPSFixManager());
        mEngine = manager.getEngine();
        mGPSListener = manager.getLocationListener();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new ViewportView(activity);
        // MapFragment.onCreateView: the frames asked for here stand in for InteractivityMediator's.
        mView.setup(new ViewportView.FrameScheduler() {
            @Override
            public void pause() {
            }

            @Override
            public void resume() {
                // Each time the view resumes its scheduler, a render is requested.
                mView.requestRender();
            }
        }, null, new ViewportViewRenderer.RenderEventListener() {
            @Override
            public void onRenderThreadStarted() {
            }

            @Override
            public void onFrameDrawCompleted() {
                mFrames.release();
            }

            @Override
            public void onRenderThreadStopped() {
            }
        });
        // When the explore timer fires, the camera is put back into follow mode; the second test
        // waits for exactly this.
        mController = new MapController(activity, null, null, null, "vespucci", 1.0f, null, true,
                new ExploreTimerListener() {
                    @Override
                    public void onExploreTimer() {
                        mController.getCamera().follow();
                    }
                }, null, false, mFolder.getRoot().getPath() + "/resources/Jupiter/ColourSchemes/", null);
        mView.setClient(mController, null);
        mController.setCameraModeChangeListener(new CameraModeChangeListener() {
            @Override
            public void onCameraModeChange(CameraMode mode) {
                mModes.add(mode);
            }
        });
        // MapFragment.onEngineReady
        mController.setEngine(mEngine);
        mController.setVehicleLocationProvider(new VehicleLocationProvider(mEngine.getLocationProvider(), mGPSListener));

        activity.setContentView(mView);
        // The platform's part: Robolectric's SurfaceView hands no surface to the holder's callbacks.
        SurfaceHolder holder = mView.getHolder();
        // Every registered callback, the view's included, sees a created surface and a 320x240
        // RGBA_8888 size; the anchor constants are derived from that size.
        for (SurfaceHolder.Callback callback : shadowOf(mView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
    }

    @After
    public void tearDown() throws Exception {
        ((ViewGroup) mView.getParent()).removeView(mView);
        // The engine side is stopped and cleared before the global parameters and the location
        // service are undone.
        EngineManager.getEngineManager().stopLocationListener();
        EngineManager.clearEngineManager();
        EngineServiceParameters.registerInstance(null);
        WrappedLocationManager.getSharedInstance().disconnectFromService(mApp);
        mLocationService.destroy();
    }

    /** The phone's GPS reports a fix with its bearing. */
    private void gps(GeographicCoord position, float bearing) {
        // A platform Location from provider "gps"; its bearing is what turns the heading-up map.
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(position.getLatitude());
        fix.setLongitude(position.getLongitude());
        fix.setBearing(bearing);
        mGPSListener.onLocationChanged(LocationSourceType.GPS, fix);
    }

    /** Waits for a frame drawn after this call (a frame already being drawn may miss what was posted). */
    private void frame() throws InterruptedException {
        // Two rounds: the second request can only be served after the first completes, so its
        // frame starts after this call.
        for (int i = 0; i < 2; i++) {
            // Discards permits from frames drawn earlier, so tryAcquire counts only a frame
            // finished after this request; each round fails the test after five seconds.
            mFrames.drainPermits();
            mView.requestRender();
            assertTrue(mFrames.tryAcquire(5, TimeUnit.SECONDS));
        }
    }

    private void assertOnScreen(float x, float y, GeographicCoord position) {
        Pair<Float, Float> point = mController.getXYFromGeographicCoord(position);
        // Half a pixel either way.
        assertEquals(x, point.first, 0.5);
        assertEquals(y, point.second, 0.5);
    }

    private void drag(float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        // For drag(100, 200, y) the points are 100, 150, 200 and 200: a move to the midpoint, a
        // move to the end, then the lift at the end.
        float[] xs = {fromX, (fromX + toX) / 2, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events 20 ms apart, all sharing the down time.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, actions[i], xs[i], y, 0);
            mView.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets work posted during the gesture run before the caller checks mModes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMapFollowsTheVehicleTurnedToItsHeadingConvertsBothWaysAndZooms() throws Exception {
        // Heading 0, so north is up and the vehicle sits at the anchor.
        gps(START, 0);
        frame();
        assertOnScreen(ANCHOR_X, ANCHOR_Y, START);

        GeographicCoord moved = new GeographicCoord(37.7760, -122.4190);
        gps(moved, 90);
        frame();
        // The camera follows the fix, so the new position is also drawn at the anchor.
        assertOnScreen(ANCHOR_X, ANCHOR_Y, moved);
        // Heading east: a point north of the vehicle is shown to its left, and converts back.
        GeographicCoord north = new GeographicCoord(37.7769, -122.4190);
        Pair<Float, Float> point = mController.getXYFromGeographicCoord(north);
        // How far left the northern point is drawn; the zoom checks below scale this pixel
        // distance.
        float distance = ANCHOR_X - point.first;
        assertTrue(distance > 10);
        assertEquals(ANCHOR_Y, point.second, 0.5);
        GeographicCoord back = mController.getGeographicCoordFromXY(point.first, point.second);
        // Converting the pixel back lands within 1e-7 degrees of the point.
        assertEquals(north.getLatitude(), back.getLatitude(), 1e-7);
        assertEquals(north.getLongitude(), back.getLongitude(), 1e-7);

        mController.zoom(true);
        frame();
        // Zoomed in, the offset is the old one divided by 0.308642, so 20 px would become about
        // 64.8 px.
        assertOnScreen(ANCHOR_X - distance / 0.308642f, ANCHOR_Y, north);
        mController.zoom(false);
        frame();
        // Zooming out again restores the original offset.
        assertOnScreen(ANCHOR_X - distance, ANCHOR_Y, north);
    }

    @Test
    public void aDragExploresUntilTheExploreTimerOrCentreMeFollowsAgain() throws Exception {
        gps(START, 0);
        frame();
        // The coordinate under (100, 120) before the drag; after a 100 px drag to the right it
        // must lie under (200, 120).
        GeographicCoord grabbed = mController.getGeographicCoordFromXY(100, 120);
        drag(100, 200, 120);
        // The drag alone switches the camera out of follow mode.
        assertEquals(Arrays.asList(CameraMode.EXPLORE), mModes);
        frame();
        assertOnScreen(200, 120, grabbed);
        // The vehicle moves on; the map stays where it was dragged.
        gps(GATE, 0);
        frame();
        assertOnScreen(200, 120, grabbed);

        // Just short of the explore time, the camera has not gone back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Camera.EXPLORE_TIME - 100));
        assertEquals(CameraMode.EXPLORE, mController.getCamera().getMode());
        // The last 100 ms fires the explore timer, whose listener calls follow().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(CameraMode.EXPLORE, CameraMode.FOLLOW), mModes);
        frame();
        // Following again, the camera centres on the vehicle's latest fix, GATE.
        assertOnScreen(ANCHOR_X, ANCHOR_Y, GATE);

        drag(200, 100, 120);
        // centre-me: MapFragment.resetCameraMode, the default mode being FOLLOW
        mController.getCamera().follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Camera.EXPLORE_TIME));
        // Each drag adds EXPLORE and each return adds FOLLOW; waiting the full explore time after
        // follow() adds nothing further.
        assertEquals(Arrays.asList(CameraMode.EXPLORE, CameraMode.FOLLOW, CameraMode.EXPLORE, CameraMode.FOLLOW), mModes);
        frame();
        assertOnScreen(ANCHOR_X, ANCHOR_Y, GATE);
    }

    @Test
    public void aDragCancelledByAParentLeavesTheNextDragItsOwnGrip() throws Exception {
        gps(START, 0);
        frame();
        long down = SystemClock.uptimeMillis();
        // Down at x 100, move to 150, then cancel at 200 (x = 100 + 50 i), as a parent taking over
        // the gesture would send.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, actions[i], 100 + 50 * i, 120, 0);
            mView.dispatchTouchEvent(event);
            event.recycle();
        }
        frame();
        GeographicCoord grabbed = mController.getGeographicCoordFromXY(100, 60);
        // A fresh drag from 100 to 200 must move the map by exactly 100 px, not by a distance
        // measured from the cancelled gesture's points.
        drag(100, 200, 60);
        frame();
        assertOnScreen(200, 60, grabbed);
    }

    private Location place(GeographicCoord position) {
        MutableAddressComponents components = new MutableAddressComponents();
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, "place");
        Location location = mEngine.getLocationResolver().createUnsnappedLocation(position, components, null);
        // The components are released once the location has been made from them.
        components.release();
        return location;
    }

    private String shown() {
        List<MapViewport> viewports = mEngine.getMapViewports();
        // Exactly one viewport must exist; after the pause and resume, this shows that the old one
        // was replaced.
        assertEquals(1, viewports.size());
        MapViewport viewport = viewports.get(0);
        StringBuilder text = new StringBuilder();
        // Icons, then routes, each in its map's iteration order, then the destination count; the
        // expected strings depend on that order.
        for (MapViewport.Icon icon : viewport.getIcons().values()) {
            text.append(icon.mType).append(' ').append(icon.mNumber).append(" at ").append(icon.mPosition.getLatitude())
                    .append(", ").append(icon.mPosition.getLongitude()).append("; ");
        }
        for (Map.Entry<Integer, MapViewport.Route> route : viewport.getRoutes().entrySet()) {
            text.append("route of ").append(route.getValue().mPath.size()).append(" points, style ")
                    .append(route.getValue().mStyle).append(route.getValue().mManeuvers ? " with" : " without")
                    .append(" manoeuvres; ");
        }
        return text.append(viewport.getDestinations().size()).append(" destinations").toString();
    }

    @Test
    public void iconsAndRoutesHandedToTheControllerReachTheViewportAndANewOne() throws Exception {
        gps(START, 0);
        SmartList<Location> destinations = new SmartList<Location>();
        destinations.add(place(GATE));
        destinations.add(place(HALL));
        for (Location destination : destinations) {
            destination.release();
        }
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        prefs.add(new RouteUserPreferences());
        // One preference set, so result 0 is the only one the test reads.
        RouteDirector director = mEngine.createRouteDirector(destinations, prefs, (short) 0, null);
        // Lets the calculation's posted results arrive before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Icons added inside the transaction are held back: a frame drawn before
        // endIconTransaction shows none of them.
        mController.beginIconTransaction();
        int parking = mController.addIcon(new MapIcon(GATE, new MapIconTypeInfo(POIIconType.POIIconType_PARKING)));
        mController.addIcon(new MapIcon(HALL, new MapIconTypeInfo(POIIconType.POIIconType_COFFEE_SHOP), 2));
        frame();
        assertEquals("0 destinations", shown());
        mController.endIconTransaction();
        mController.addRouteWithManeuvers(director.getResult((short) 0), MapController.RouteType.MainRoute, false);
        // Style 0 goes with the main route and 1 with the alternative; only the main one carries
        // manoeuvres, as the expected string shows.
        int alternative = mController.addRoute(director.getResult((short) 0), MapController.RouteType.AltRoute1, true);
        mController.setDestinations(destinations);
        destinations.release();
        director.release();
        frame();
        // The parking icon, added without a number, shows -1; the coffee shop shows the 2 it was
        // given.
        assertEquals("POIIconType_PARKING -1 at 37.7795, -122.42; POIIconType_COFFEE_SHOP 2 at 37.7795, -122.4155; "
                + "route of 3 points, style 0 with manoeuvres; route of 3 points, style 1 without manoeuvres; 2 destinations",
                shown());

        mController.removeIcon(parking);
        mController.removeRoute(alternative);
        // Paused and resumed, the view's surface is made again, and with it the viewport.
        mView.onPause();
        mView.onResume();
        frame();
        // The new viewport gets the controller's remaining icon, the main route and both
        // destinations.
        assertEquals("POIIconType_COFFEE_SHOP 2 at 37.7795, -122.4155; route of 3 points, style 0 with manoeuvres; "
                + "2 destinations", shown());
    }
}
