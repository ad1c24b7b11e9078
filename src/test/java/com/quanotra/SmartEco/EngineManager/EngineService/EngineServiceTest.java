/*
 * Starts EngineService under Robolectric, with MainEngineServiceParams registered, map data in its
 * files path and LocationProviderService bound through the shadow application. The tests check the
 * engine's start, its failure without map data, the order of shutdown, and how the phone's GPS
 * fixes pass through WrappedLocationManager to listeners, the engine and the kept last fix. setUp
 * seeds two different earlier fixes, latitude 1.0 kept and 37.5 as the phone's last known, so a
 * test can tell which source a value came from. Work posted to the main thread runs only when
 * idle() is called, so the tests call it before reading. tearDown undoes the process-wide
 * singletons the tests share.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.host.Phone;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Location.LocationProviderService;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine service as NavigatorService starts it, with the app's parameters registered and the
 * location service bound as the phone would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {

    /** Keeps the locations that WrappedLocationManager hands it. */
    static class Recorder implements WrappedLocationManager.LocationListener {
        /**
         * Both lists grow together, one entry per call, so index i of each describes the same
         * update.
         */
        final List<Location> mLocations = new ArrayList<Location>();
        final List<LocationSourceType> mTypes = new ArrayList<LocationSourceType>();

        @Override
        public void onLocationChanged(LocationSourceType aLocationSourceType, Location aLocation) {
            mTypes.add(aLocationSourceType);
            mLocations.add(aLocation);
        }

        /**
         * Status changes are ignored; no test checks them.
         */
        @Override
        public void onStatusChanged(LocationSourceType aLocationSourceType, int aStatus, Bundle aBundle) {
        }

        double latitude() {
            // The latest location's latitude; it throws if none has arrived yet.
            return mLocations.get(mLocations.size() - 1).getLatitude();
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is used to set the last known location and to simulate fixes.
     */
    private final LocationManager mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Shared across the process, so tearDown must remove the recorder or later tests would still
     * feed it.
     */
    private final WrappedLocationManager mLocations = WrappedLocationManager.getSharedInstance();
    private final Recorder mRecorder = new Recorder();
    /**
     * The cast holds only when the test application is MainApplication.
     */
    private final MainEngineServiceParams mParams = new MainEngineServiceParams((MainApplication) mApp);
    private ServiceController<LocationProviderService> mLocationService;
    private ServiceController<EngineService> mEngineService;
    /**
     * Set by the init listener; after a start exactly one of mEngine and mError is expected to be
     * set.
     */
    private Engine mEngine;
    private Engine.Error mError;

    @Before
    public void setUp() throws Exception {
        // Map data goes into the params' engine files path before anything starts.
        Phone.installMapData(mParams.getEngineFilesPath());
        // Registered process-wide; tearDown registers null again.
        EngineServiceParameters.registerInstance(mParams);
        // The last fix that an earlier run kept.
        mParams.createLastGPSFixManager().setLastFix(1.0, 2.0);
        // The phone's last fix, which the location service hands on when it starts.
        shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.5, -122.5));
        // Bound before any test starts the engine, so the location service is there when the
        // engine needs it.
        mLocationService = bindLocationService();
        EngineManager.getEngineManager().registerInitListener(new EngineManager.EngineInitListener() {
            @Override
            public void onEngineInitComplete(Engine engine) {
                mEngine = engine;
            }

            @Override
            public void onEngineInitFailed(Engine.Error error) {
                mError = error;
            }
        });
    }

    @After
    public void tearDown() {
        mLocations.removeUpdates(mRecorder);
        // Null when the engine was never started or a test already destroyed the service itself.
        if (mEngineService != null) {
            mEngineService.destroy();
        }
        mLocationService.destroy();
        // The process's singletons, which the other tests make afresh.
        EngineManager.clearEngineManager();
        EngineServiceParameters.registerInstance(null);
    }

    private ServiceController<LocationProviderService> bindLocationService() {
        // The shadow application maps this intent to the service's component and the binder from
        // onBind, so a bindService with it gets this running service.
        ServiceController<LocationProviderService> service = Robolectric.buildService(LocationProviderService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, LocationProviderService.class),
                new ComponentName(mApp, LocationProviderService.class), service.get().onBind(null));
        return service;
    }

    /** Starts the service and waits for its creation thread to end; the main thread runs nothing yet. */
    private void startEngine() throws InterruptedException {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        mEngineService = Robolectric.buildService(EngineService.class, new Intent(mApp, EngineService.class))
                .create().startCommand(0, 1);
        // Joins the thread with that name; if no such thread is found, the loop does nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("EngineService-creation")) {
                thread.join();
            }
        }
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 m, set on every fix the tests report.
        location.setAccuracy(5.0f);
        return location;
    }

    /** The phone's GPS reports a fix, and the main thread runs what it posted. */
    private void gps(double latitude, double longitude) {
        shadowOf(mLocationManager).simulateLocation(fix(latitude, longitude));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private double engineLatitude() {
        // The handle is released in the finally block, even if reading the position throws.
        GPSLocation location = mEngine.getLocationProvider().getLocation();
        try {
            return location.getPosition().getLatitude();
        } finally {
            location.release();
        }
    }

    @Test
    public void theEngineStartsFromTheMapDataAndShutsDownWithTheService() throws Exception {
        startEngine();

        final EngineManager manager = EngineManager.getEngineManager();
        // The listener's engine is the manager's engine.
        assertSame(manager.getEngine(), mEngine);
        assertNotNull(manager.getDataStore());
        String mapInfo = new String(Files.readAllBytes(new File(mParams.getEngineFilesPath(), "MapInfo.xml").toPath()), "UTF-8");
        // The installed MapInfo.xml names the San Francisco area; the failure message shows the
        // file's text.
        assertTrue(mapInfo, mapInfo.contains("area=\"San Francisco\""));

        final List<String> events = new ArrayList<String>();
        manager.registerOnShutdownListener(new EngineManager.OnShutdownListener() {
            @Override
            public void onShutdown() {
                // At shutdown the engine is still there; by post-shutdown it is gone, as the
                // expected list shows.
                events.add("shutdown, engine " + (manager.getEngine() != null));
            }
        });
        manager.registerOnPostShutdownListener(new EngineManager.OnPostShutdownListener() {
            @Override
            public void onPostShutdown() {
                events.add("post-shutdown, engine " + (manager.getEngine() != null));
            }
        });
        mEngineService.destroy();
        // Set to null so tearDown does not destroy the service a second time.
        mEngineService = null;
        assertEquals(Arrays.asList("shutdown, engine true", "post-shutdown, engine false"), events);
    }

    @Test
    public void withoutMapDataTheStartFailsWithMapLoad() throws Exception {
        // assertTrue checks that the file existed and was deleted before the start.
        assertTrue(new File(mParams.getEngineFilesPath(), Engine.MAP_DATA_FILE).delete());
        startEngine();

        assertEquals(Engine.Error.ERROR_MAP_LOAD, mError);
        assertNull(mEngine);
        // The service stops itself only once idle() runs what the failed start posted.
        idle();
        assertTrue(shadowOf(mEngineService.get()).isStoppedBySelf());
    }

    @Test
    public void phoneFixesReachTheListenersAndTheEngine() throws Exception {
        startEngine();
        idle();
        // Until the phone's GPS reports, the engine has the last fix kept, listeners the phone's.
        assertEquals(1.0, engineLatitude(), 1e-9);
        // With true the recorder gets the phone's last known fix at once, 37.5, before any new
        // fix.
        mLocations.requestLocationUpdates(0, 0.0f, mRecorder, true);
        assertEquals(37.5, mRecorder.latitude(), 1e-9);

        gps(37.78, -122.41);
        // Two GPS entries: the last known fix handed on at request and the new one at 37.78.
        assertEquals(Arrays.asList(LocationSourceType.GPS, LocationSourceType.GPS), mRecorder.mTypes);
        assertEquals(37.78, mRecorder.latitude(), 1e-9);
        assertEquals(37.78, engineLatitude(), 1e-9);
        // The new fix is also kept as the last fix for a later run.
        assertEquals(37.78, mParams.createLastGPSFixManager().getLatitude(), 1e-9);
    }

    @Test
    public void pausesNestBeforeAndAfterTheServiceConnects() throws Exception {
        startEngine();
        EngineManager manager = EngineManager.getEngineManager();
        // Two pauses then one resume leave the engine paused, so the fix at 37.1 does not reach it
        // and its latitude stays 1.0.
        manager.pauseEngine(mApp);
        manager.pauseEngine(mApp);
        idle();
        manager.resumeEngine(mApp);
        gps(37.1, -122.1);
        assertEquals(1.0, engineLatitude(), 1e-9);

        // The second resume balances the second pause, so the fix at 37.2 reaches the engine.
        manager.resumeEngine(mApp);
        gps(37.2, -122.2);
        assertEquals(37.2, engineLatitude(), 1e-9);
    }

    @Test
    public void aManualLocationStandsUntilCancelled() throws Exception {
        startEngine();
        Location manual = new Location("manual");
        manual.setLatitude(36.0);
        manual.setLongitude(-121.0);
        mLocations.setManualLocation(manual);
        idle();
        assertTrue(mLocations.isManualLocationActive());
        assertEquals(36.0, engineLatitude(), 1e-9);
        gps(37.1, -122.1);
        // The manual location stands while GPS reports 37.1, so the engine stays at 36.0.
        assertEquals(36.0, engineLatitude(), 1e-9);

        mLocations.cancelManualLocation();
        // After cancelling, the next GPS fix, 37.2, reaches the engine again.
        gps(37.2, -122.2);
        assertFalse(mLocations.isManualLocationActive());
        assertEquals(37.2, engineLatitude(), 1e-9);
    }

    @Test
    public void listenersGetUpdatesAgainAfterTheLocationServiceReconnects() {
        // The recorder is registered once, before either connection, and must still get fixes
        // through each new service.
        mLocations.requestLocationUpdates(0, 0.0f, mRecorder, false);
        for (double latitude : new double[] {10.0, 20.0}) {
            ServiceController<LocationProviderService> service = bindLocationService();
            mLocations.connectToService(mApp, mParams.createLastGPSFixManager());
            mLocations.useGPSLocation(false);
            idle();
            gps(latitude, 1.0);
            mLocations.disconnectFromService(mApp);
            service.destroy();
            // Each round's fix, 10.0 and then 20.0, reaches the recorder.
            assertEquals(latitude, mRecorder.latitude(), 1e-9);
        }
    }

    @Test
    public void listenersGetUpdatesFromTheServiceTheSystemStartsAgainAfterItsProcessDied() {
        mLocations.connectToService(mApp, mParams.createLastGPSFixManager());
        mLocations.requestLocationUpdates(0, 0.0f, mRecorder, false);
        idle();
        // The service's process dies, and the system starts the service anew and connects it again.
        final List<ServiceConnection> connections = shadowOf(mApp).getBoundServiceConnections();
        // The connection bound last is the one made by connectToService above.
        final ServiceConnection connection = connections.get(connections.size() - 1);
        final ComponentName name = new ComponentName(mApp, LocationProviderService.class);
        connection.onServiceDisconnected(name);
        mLocationService.destroy();
        mLocationService = bindLocationService();
        // The same connection object gets the new service's binder, as the system would hand it on
        // a restart.
        connection.onServiceConnected(name, mLocationService.get().onBind(null));
        // The phone's GPS, as the screen shown chooses it again when it resumes.
        mLocations.useGPSLocation(false);
        idle();
        gps(30.0, 1.0);
        mLocations.disconnectFromService(mApp);
        // The fix at 30.0 reaches the listener through the restarted service.
        assertEquals(30.0, mRecorder.latitude(), 1e-9);
    }

    @Test
    public void aListenerRequestedTwiceGetsEachFixOnceAndNoneOnceRemoved() {
        mLocations.connectToService(mApp, mParams.createLastGPSFixManager());
        mLocations.useGPSLocation(false);
        idle();
        mLocations.requestLocationUpdates(0, 0.0f, mRecorder, false);
        // The second request for the same listener adds no second delivery.
        mLocations.requestLocationUpdates(0, 0.0f, mRecorder, false);
        idle();
        gps(10.0, 1.0);
        mLocations.removeUpdates(mRecorder);
        gps(20.0, 1.0);
        mLocations.disconnectFromService(mApp);
        // One entry: the fix at 10.0 arrived once, and the fix at 20.0 came after removal and was
        // not delivered.
        assertEquals(1, mRecorder.mLocations.size());
    }
}
