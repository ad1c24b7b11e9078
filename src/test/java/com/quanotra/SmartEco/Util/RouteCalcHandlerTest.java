/*
 * Runs RouteCalcHandler against a real engine built from installed map data, with Screen playing
 * the routing screen. Screen reports one preset set for calculation, map rectangle and visibility,
 * runs UI work inline, and logs each callback. Each test places a GPS fix, restarts routes through
 * named places and idles the main looper so results arrive. It then reads distances, arrival
 * times, pending message intents and active guidance. The tests cover per-preset results and
 * activation, activation without a guidance licence, and errors and warnings that each yield one
 * pending intent.
 */
package com.quanotra.SmartEco.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.RouteCalcHandler.RouteOptType;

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
import java.util.EnumSet;
import java.util.List;

/**
 * Route options calculated through RouteCalcHandler as the routing screens drive it, over the
 * engine built from the map data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RouteCalcHandlerTest {

    private static final GeographicCoord GARAGE = new GeographicCoord(37.7793, -122.4175);
    private static final GeographicCoord FUEL = new GeographicCoord(37.7712, -122.4241);
    private static final GeographicCoord CAFE = new GeographicCoord(37.7955, -122.3937);
    private static final GeographicCoord DINER = new GeographicCoord(37.7599, -122.4148);
    private static final GeographicCoord SFO = new GeographicCoord(37.6213, -122.3790);

    /** The routing screen's part, as RoutingSplitMapActivity's view plays it. */
    static class Screen implements RouteCalcHandler.IRouteCalcView, RouteCalcHandler.IRouteCacheDownloadProgressUpdater {
        /**
         * Built from the car set; the first test swaps it for the pedestrian set.
         */
        EnumSet<RouteOptType> mCalculated = RouteOptType.noActive(RouteOptType.car());
        final List<String> mEvents = new ArrayList<String>();

        @Override public MapController getMapController() { return null; }
        @Override public EnumSet<RouteOptType> getCalculatedPresets() { return mCalculated; }
        @Override public EnumSet<RouteOptType> getRectPresets() { return mCalculated; }
        @Override public EnumSet<RouteOptType> getVisiblePresets() { return mCalculated; }
        /**
         * Runs the action on the calling thread, so view callbacks sent through it are logged at
         * once.
         */
        @Override public void runOnUiThread(Runnable action) { action.run(); }
        @Override public void updateCurrentPreset() { mEvents.add("current"); }
        @Override public void updateBackgroundPreset() { mEvents.add("background"); }
        @Override public void notifyRouteCalcRectChange(GeographicRect rect) { mEvents.add("rect " + (rect != null)); }
        @Override public RouteUserPreferences getDefaultRoutePreferences(SharedPreferences settings) {
            return GuidanceUtility.getRouteUserPreferences(settings, RuntimeEnvironment.getApplication());
        }
        @Override public Intent getCalcErrorIntent(Activity sourceActivity, Routing.CalcError errorInfo) {
            // Error and warning enums travel as serializable extras; the tests read them back
            // under the same keys.
            return new Intent().putExtra("error", errorInfo);
        }
        @Override public Intent getCalcWarningIntent(Activity sourceActivity, Routing.CalcWarning warnInfo) {
            return new Intent().putExtra("warning", warnInfo);
        }
        @Override public Routing.CalcWarning getCalcWarningFromIntent(Intent data) {
            return (Routing.CalcWarning) data.getSerializableExtra("warning");
        }
        @Override public RouteCalcHandler.IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater() { return this; }
        @Override public void setRouteResult(RouteOptType routeOpt, RouteResult routeResult) { mEvents.add("result " + routeOpt); }
        @Override public void start() { }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The Robolectric application's default preferences, passed to each restart.
     */
    private final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final Screen mView = new Screen();
    private Engine mEngine;
    private RouteCalcHandler mHandler;

    @Before
    public void setUp() throws Exception {
        Phone.installMapData(mFolder.getRoot().getPath());
        mEngine = new Engine(mFolder.getRoot().getPath());
        // A navigation licence, as the store would put it in the config.
        ActiveGuidanceManager.Config config = mEngine.getActiveGuidanceManager().getConfig();
        // Guidance allowed for every test; the licence test turns it off again.
        config.mActiveGuidanceAllowed = true;
        mEngine.getActiveGuidanceManager().setConfig(config);
        // As RoutingSplitMapActivity makes it and binds it once the engine is ready.
        mHandler = new RouteCalcHandler(RouteOptType.Fastest, false, RouteOptType.all());
        mHandler.setEngineAndView(mEngine, mView);
    }

    @After
    public void tearDown() {
        mHandler.release();
    }

    private void fix(GeographicCoord position) {
        GPSLocation fix = mEngine.getLocationResolver().createGPSLocation(position, 0f, -1f);
        mEngine.getLocationProvider().setGPSLocation(fix);
        // Released once handed to the location provider.
        fix.release();
    }

    private Location place(String name, GeographicCoord position) {
        MutableAddressComponents components = new MutableAddressComponents();
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        Location location = mEngine.getLocationResolver().createUnsnappedLocation(position, components, null);
        components.release();
        return location;
    }

    /** Restarts the routes through the places, as GoActivity does, and lets the engine calculate. */
    private void route(Location... places) {
        SmartList<Location> destinations = new SmartList<Location>();
        for (Location place : places) {
            destinations.add(place);
            place.release();
        }
        mHandler.restartRoutesIfRequired(destinations, mSettings);
        destinations.release();
        // Idling the main looper delivers what the calculation posted before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double metres(GeographicCoord a, GeographicCoord b) {
        float[] result = new float[1];
        // Straight-line distance in metres from the platform's own calculation.
        android.location.Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
        return result[0];
    }

    /** Seconds from now to the current option's arrival. */
    private long secondsToArrival() {
        // Adding 500 ms rounds to the nearest second: 79 600 ms left gives 80.
        return (mHandler.getCurrentETA() - System.currentTimeMillis() + 500) / 1000;
    }

    @Test
    public void theOptionsAreCalculatedPerPresetAndTheChosenOneBecomesActive() {
        fix(GARAGE);
        route(place("Fuel", FUEL), place("Diner", DINER));

        assertFalse(mHandler.isCurrentCalculatingPath());
        // The route's distance must lie within 0.5% of the straight-line legs, GARAGE to FUEL to
        // DINER.
        double metres = metres(GARAGE, FUEL) + metres(FUEL, DINER);
        assertEquals(metres, mHandler.getCurrentDistance(), metres * 0.005);
        long distance = mHandler.getCurrentDistance();
        long[] seconds = new long[3];
        RouteOptType[] options = {RouteOptType.Fastest, RouteOptType.Shortest, RouteOptType.LeastFreeways};
        for (int i = 0; i < options.length; i++) {
            // Switching option keeps the same distance and raises no message.
            mHandler.setRouteOpt(options[i]);
            assertEquals(distance, mHandler.getCurrentDistance());
            assertNull(mHandler.getPendingMessageIntent(null));
            seconds[i] = secondsToArrival();
        }
        // Arrival times scale as 25, 20 and 15 m per second: for 2000 m that is 80, 100 and 133 s.
        assertEquals(Math.round(distance / 25.0), seconds[0], 1);
        assertEquals(Math.round(distance / 20.0), seconds[1], 1);
        assertEquals(Math.round(distance / 15.0), seconds[2], 1);
        // The current option's result is followed by "current", the others' by "background"; one
        // rect update follows all three.
        assertEquals("[result Fastest, current, result Shortest, background, result LeastFreeways, background, rect true]",
                mView.mEvents.toString());

        // The same destinations and options: nothing is calculated again.
        RouteDirector director = mHandler.getRouteDirector();
        route(place("Fuel", FUEL), place("Diner", DINER));
        // The same director means no new calculation was started.
        assertSame(director, mHandler.getRouteDirector());

        mHandler.choosePresetAndActivate(RouteOptType.Shortest);
        ActiveGuidanceManager guidance = mEngine.getActiveGuidanceManager();
        // Activating Shortest puts guidance in normal state with the car-shortest preset
        // registered.
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance.getState());
        RouteDirector active = guidance.getActive();
        RouteResult registered = active.getRegistered();
        assertEquals(RouteUserPreferences.Preset.PRESET_CAR_SHORTEST, registered.getUserPrefs().mPreset);
        registered.release();
        active.release();
        ActiveGuidanceManager.GuidanceInfo info = new ActiveGuidanceManager.GuidanceInfo();
        guidance.getGuidanceInfo(info);
        List<String> instructions = new ArrayList<String>();
        for (long ix = 0; ix < info.getInstructionCount(); ix++) {
            GuidanceInstruction instruction = info.getInstruction(ix);
            instructions.add(instruction.getType() + " " + GuidanceUtility.getInstructionString(RuntimeEnvironment.getApplication(), instruction));
            instruction.release();
        }
        info.release();
        // Start towards the first place, a waypoint at Fuel turning towards Diner, then arrival.
        assertEquals("[TYPE_START Head for Fuel, TYPE_WAYPOINT Turn left for Diner, TYPE_DESTINATION Arrive at Diner]",
                instructions.toString());

        // Walking, as the screen switches to it: only the pedestrian route is calculated.
        mView.mCalculated = RouteOptType.noActive(RouteOptType.ped());
        mHandler.setRouteOpt(RouteOptType.Pedestrian);
        route(place("Fuel", FUEL), place("Diner", DINER));
        // 1.4 m per second over the same distance; the Fastest result is gone because only the
        // pedestrian set is calculated.
        assertEquals(Math.round(distance / 1.4), secondsToArrival(), 1);
        assertNull(mHandler.getResult(RouteOptType.Fastest));
    }

    @Test
    public void withoutANavigationLicenceTheChosenRouteIsNotGuided() {
        ActiveGuidanceManager guidance = mEngine.getActiveGuidanceManager();
        ActiveGuidanceManager.Config config = guidance.getConfig();
        config.mActiveGuidanceAllowed = false;
        guidance.setConfig(config);
        fix(GARAGE);
        route(place("Diner", DINER));

        mHandler.choosePresetAndActivate(RouteOptType.Fastest);

        // Without the licence, activation leaves guidance inactive and no director active.
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, guidance.getState());
        assertNull(guidance.getActive());
    }

    @Test
    public void routesThatCannotBeCalculatedAndWarningsAreShownOnce() {
        // No fix yet: the current option has an error, distance -1, and a NO_POSITION error
        // intent.
        route(place("Diner", DINER));
        assertTrue(mHandler.doesCurrentHaveError());
        assertEquals(-1, mHandler.getCurrentDistance());
        assertEquals(Routing.CalcError.CALC_ERROR_NO_POSITION, mHandler.getPendingMessageIntent(null).getSerializableExtra("error"));
        // A pending intent is given out once; asking again returns null.
        assertNull(mHandler.getPendingMessageIntent(null));

        fix(GARAGE);
        // SFO lies outside the installed map, and the calculation has finished rather than still
        // running.
        route(place("Airport", SFO));
        assertTrue(mHandler.doesCurrentHaveError());
        assertFalse(mHandler.isCurrentCalculatingPath());
        assertEquals(Routing.CalcError.CALC_ERROR_OUTSIDE_MAP, mHandler.getPendingMessageIntent(null).getSerializableExtra("error"));
        assertNull(mHandler.getPendingMessageIntent(null));

        // Back at the waypoint, the route turns around: a warning, until the user goes on.
        route(place("Cafe", CAFE), place("Diner", DINER));
        assertFalse(mHandler.doesCurrentHaveError());
        Intent warning = mHandler.getPendingMessageIntent(null);
        assertEquals(Routing.CalcWarning.CALC_WARNING_GUIDANCE_CONTAINS_U_TURN, warning.getSerializableExtra("warning"));
        // After continuing past the warning and clearing, nothing is pending; the director keeps
        // the warning marked dismissed and the Fastest result stays.
        mHandler.handleWarningResult(RouteCalcHandler.RESULT_NOTIFICATION_CONTINUE, warning);
        mHandler.clear();
        assertNull(mHandler.getPendingMessageIntent(null));
        assertTrue(mHandler.getRouteDirector().isWarningStateDismissed(Routing.CalcWarning.CALC_WARNING_GUIDANCE_CONTAINS_U_TURN));
        assertNotNull(mHandler.getResult(RouteOptType.Fastest));
    }
}
