/*
 * Tests the shared-route path against a real engine built on installed map data. One Listener
 * starts a route through its manager, the stored copy is read back from the DataStore, and a
 * second Listener's manager is handed it as if a sync had changed it; that listener's callback
 * applies it to the engine through DistributedRouteUtils.setActiveSharedRoute. Both listeners
 * share the one engine, so guidance read after idle() shows the route applied last. setUp builds
 * resources, engine and DataStore in that order, sets a fix and makes two named waypoints;
 * tearDown releases them and clears the singletons, so each test starts afresh.
 */
package com.quanotra.SmartEco.DistributedRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvera.SmartGPS.btproxy.androidserver.SilentBTProxyService;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.DistributedRoute.IDistributedRouteListener;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A shared route started on one device, kept in the DataStore through the manager's delegate, read
 * back by another and applied to its engine, as MainApplication joins the parts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DistributedRouteUtilsTest {

    /** The app's listener: applies each shared route handed to it, and keeps the states. */
    class Listener implements IDistributedRouteListener {
        /**
         * Built with this listener; getNativeAdapter hands back the same object. Field
         * initializers run before the constructor body, so mAdapter and mDelegate both exist when
         * the constructor builds the manager.
         */
        final NativeAdapter mAdapter = new NativeAdapter(this);
        /**
         * The delegate gets the app, a service class name and SilentBTProxyService; the
         * constructor links the manager to it afterwards, so each holds the other.
         */
        final DistributedRouteManagerDelegate mDelegate = new DistributedRouteManagerDelegate(mApp,
                "com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService", SilentBTProxyService.class);
        /**
         * Set in the constructor because it needs the delegate's adapter and the outer test's
         * engine.
         */
        final DistributedRouteManager mManager;
        /**
         * Filled in by setActiveSharedRoute; the tests read mPreset back to see that the route's
         * preset was applied.
         */
        final RouteUserPreferences mPreferences = new RouteUserPreferences();
        /**
         * States in the order the manager reports them; a route start gives one ACTIVE entry on
         * each device.
         */
        final List<DistributedRouteState> mStates = new ArrayList<DistributedRouteState>();

        /**
         * A null storedRoute means the device has no earlier route; the resume test passes the
         * same route it then applies through the update callback.
         */
        Listener(PersistentSharedRoute storedRoute) {
            mManager = new DistributedRouteManager(mDelegate.getNativeAdapter(), mAdapter, mEngine.getLocationResolver(),
                    DistributedRouteManager.DeviceType.DeviceTypeMobile, storedRoute, false);
            mDelegate.setDistributedRouteManager(mManager);
        }

        @Override
        public void onNewPersistentSharedRoute(PersistentSharedRoute route) {
            // A new route and an updated one take the same path, so both callbacks apply the route
            // the same way.
            DistributedRouteUtils.setActiveSharedRoute(mEngine, mManager, mPreferences, route);
        }

        @Override
        public void onUpdatedPersistentSharedRoute(PersistentSharedRoute route) {
            DistributedRouteUtils.setActiveSharedRoute(mEngine, mManager, mPreferences, route);
        }

        @Override
        public void onStateChange(DistributedRouteState state) {
            mStates.add(state);
        }

        /**
         * Left empty: no test checks background events.
         */
        @Override
        public void onPendingEventsWhileOnBackground() {
        }

        @Override
        public NativeAdapter getNativeAdapter() {
            return mAdapter;
        }

        void destroy() {
            // The manager, built on both adapters, is released before either adapter or the
            // delegate is destroyed.
            mManager.release();
            mAdapter.destroy();
            mDelegate.destroy();
        }
    }

    /**
     * Holds the map data and the mapsafe directory; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CloudMadeResources mResources;
    private Engine mEngine;
    /**
     * Owned by the test and released in tearDown.
     */
    private final List<Location> mWaypoints = new ArrayList<Location>();

    @Before
    public void setUp() throws Exception {
        // Installs map data into the folder root, the path that startEngineInit gets below.
        Phone.installMapData(mFolder.getRoot().getPath());
        CloudMadeConfig config = new CloudMadeConfig();
        config.mMapsafeDir = mFolder.getRoot().getPath() + "/mapsafe";
        config.mMapsafeUserId = "";
        config.mDeviceID = "device";
        // Registered for the test's life and unregistered in tearDown, so the next test registers
        // its own.
        mResources = new CloudMadeResources(config, mApp);
        SingletonObjectRegistry.getInstance().registerObject(CloudMadeResources.class, mResources);
        EngineManager manager = EngineManager.getEngineManager();
        manager.startEngineInit(mFolder.getRoot().getPath(), null, null, null, config, mApp, null, null);
        // The DataStore is set up after the engine starts; the first test reads the stored route
        // from it.
        manager.initDataStore(mApp, null);
        mEngine = manager.getEngine();
        // A navigation licence, as the store would put it in the config.
        ActiveGuidanceManager.Config guidanceConfig = mEngine.getActiveGuidanceManager().getConfig();
        // Reads the config, changes one flag and sets it back, so the other settings keep their
        // values.
        guidanceConfig.mActiveGuidanceAllowed = true;
        mEngine.getActiveGuidanceManager().setConfig(guidanceConfig);
        GPSLocation fix = mEngine.getLocationResolver().createGPSLocation(new GeographicCoord(37.7793, -122.4175), 0f, -1f);
        mEngine.getLocationProvider().setGPSLocation(fix);
        // The provider has been given the fix, so the local handle is released.
        fix.release();
        // The first waypoint becomes the route's start; the second serves as both waypoint and
        // destination, as the first test's guidance shows.
        mWaypoints.add(place("Market Street Fuel", 37.7712, -122.4241));
        mWaypoints.add(place("Mission Diner", 37.7599, -122.4148));
    }

    @After
    public void tearDown() {
        for (Location waypoint : mWaypoints) {
            waypoint.release();
        }
        mResources.destroy();
        SingletonObjectRegistry.getInstance().unregisterObject(CloudMadeResources.class);
        // Clears the process-wide manager, so the next test's getEngineManager builds a new
        // engine.
        EngineManager.clearEngineManager();
    }

    /**
     * Returns an unsnapped location carrying the name; the components are released once the
     * location is built, and the caller owns the location.
     */
    private Location place(String name, double latitude, double longitude) {
        MutableAddressComponents components = new MutableAddressComponents();
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        Location location = mEngine.getLocationResolver().createUnsnappedLocation(new GeographicCoord(latitude, longitude),
                components, null);
        components.release();
        return location;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so the checks that follow see what was posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The instructions that guidance has, "type name". */
    private List<String> guidance() {
        // Fills the info from the engine, then reads each instruction by a long index, releasing
        // each after use; for example "TYPE_START Market Street Fuel".
        ActiveGuidanceManager.GuidanceInfo info = new ActiveGuidanceManager.GuidanceInfo();
        mEngine.getActiveGuidanceManager().getGuidanceInfo(info);
        List<String> instructions = new ArrayList<String>();
        for (long ix = 0; ix < info.getInstructionCount(); ix++) {
            GuidanceInstruction instruction = info.getInstruction(ix);
            instructions.add(instruction.getType() + " " + instruction.getName());
            instruction.release();
        }
        info.release();
        return instructions;
    }

    @Test
    public void aSharedRouteIsStoredReadBackAndAppliedToTheEngine() {
        Listener phone = new Listener(null);
        PersistentSharedRoute route = DistributedRouteUtils.createPersistentSharedRouteFromLocations(mWaypoints,
                RouteUserPreferences.Preset.PRESET_CAR_SHORTEST);
        phone.mManager.startNewRoute(route);
        // The manager has the route, so the local handle is released.
        route.release();

        PersistentSharedRoute stored = DistributedRouteUtils.getPersistentSharedRouteFromDataStore(
                EngineManager.getEngineManager().getDataStore());
        // The first route stored has sequence number 1 and one flag, 0, for each of the two
        // waypoints.
        assertEquals(1, stored.getSequenceNumber());
        assertEquals(Arrays.asList(0, 0), stored.getWaypointFlags());
        assertEquals(RouteUserPreferences.Preset.PRESET_CAR_SHORTEST, stored.getPreset());

        // Another device reads it after a sync; its listener applies the new route.
        Listener tablet = new Listener(null);
        // Hands the tablet's manager the stored route, as a sync would; idle() then runs what it
        // posted before the checks.
        tablet.mManager.persistentSharedRouteObjectChanged(stored);
        stored.release();
        idle();
        assertEquals(RouteUserPreferences.Preset.PRESET_CAR_SHORTEST, tablet.mPreferences.mPreset);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, mEngine.getActiveGuidanceManager().getState());
        // Both waypoints are kept: the start is the first, and the second appears as both waypoint
        // and destination.
        assertEquals(Arrays.asList("TYPE_START Market Street Fuel", "TYPE_WAYPOINT Mission Diner", "TYPE_DESTINATION Mission Diner"),
                guidance());
        // Each device reports ACTIVE exactly once: the phone for starting the route, the tablet
        // for joining it.
        assertEquals(Arrays.asList(DistributedRouteState.DISTRIBUTED_ROUTE_STATE_ACTIVE), phone.mStates);
        assertEquals(Arrays.asList(DistributedRouteState.DISTRIBUTED_ROUTE_STATE_ACTIVE), tablet.mStates);
        phone.destroy();
        tablet.destroy();
    }

    @Test
    public void aSharedRouteResumesAfterItsCompletedWaypointsAndAFinishedOneEndsGuidance() {
        // With a third argument of 1, guidance resumes after the first waypoint.
        PersistentSharedRoute resumed = PersistentSharedRoute.create(mWaypoints, Arrays.asList(0, 0), 1, 3,
                RouteUserPreferences.Preset.PRESET_PEDESTRIAN);
        Listener tablet = new Listener(resumed);
        tablet.onUpdatedPersistentSharedRoute(resumed);
        resumed.release();
        idle();
        // Market Street Fuel is gone, so Mission Diner is both start and destination.
        assertEquals(Arrays.asList("TYPE_START Mission Diner", "TYPE_DESTINATION Mission Diner"), guidance());

        // The third argument rises to 2, the number of waypoints, and the next checks show
        // guidance has ended.
        PersistentSharedRoute finished = PersistentSharedRoute.create(mWaypoints, Arrays.asList(0, 0), 2, 3,
                RouteUserPreferences.Preset.PRESET_PEDESTRIAN);
        tablet.onUpdatedPersistentSharedRoute(finished);
        finished.release();
        idle();
        assertNull(mEngine.getActiveGuidanceManager().getActive());
        // The tablet goes from ACTIVE to NOT_PARTICIPATING once the finished route is applied.
        assertEquals(Arrays.asList(DistributedRouteState.DISTRIBUTED_ROUTE_STATE_ACTIVE,
                DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING), tablet.mStates);
        tablet.destroy();
    }
}
