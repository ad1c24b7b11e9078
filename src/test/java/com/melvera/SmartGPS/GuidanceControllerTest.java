/*
 * Runs a real guidance session on the engine and checks what the guidance bar shows at each GPS
 * fix, along with the order of states the controller reports. setUp installs map data into a
 * temporary folder, starts the engine on that path, turns guidance on in its config, and builds a
 * GuidanceBar and a GuidanceController whose listener records every state in mStates. The test
 * sets positions with fix, runs the main looper with refresh so the bar redraws, and reads the bar
 * back as one string with bar(). tearDown destroys the controller before it clears the engine
 * manager.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.SmartGPS.Widget.GuidanceBar;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Guidance along a fed track, as the navigation screen's GuidanceController shows it on its bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuidanceControllerTest {

    /** A start, a waypoint 500 m north, and a destination 400 m east of it. */
    private static final GeographicCoord START = new GeographicCoord(37.7750, -122.4200);
    /**
     * 0.0045 degrees of latitude is about 500 m, and 0.0045 degrees of longitude at this latitude
     * is about 396 m, which is the "then 396 m" the bar shows.
     */
    private static final GeographicCoord GATE = new GeographicCoord(37.7795, -122.4200);
    private static final GeographicCoord HALL = new GeographicCoord(37.7795, -122.4155);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Engine mEngine;
    private GuidanceBar mBar;
    private GuidanceController mController;
    /**
     * The last assertion compares this whole list, so an extra or missing callback fails the test.
     */
    private final List<State> mStates = new ArrayList<State>();

    @Before
    public void setUp() throws Exception {
        // The map data goes into the same folder the engine is then started on.
        Phone.installMapData(mFolder.getRoot().getPath());
        EngineManager.getEngineManager().startEngineInit(mFolder.getRoot().getPath(), null, null, null, null, mApp, null, null);
        mEngine = EngineManager.getEngineManager().getEngine();
        // A navigation licence, as the store would put it in the config.
        ActiveGuidanceManager.Config config = mEngine.getActiveGuidanceManager().getConfig();
        config.mActiveGuidanceAllowed = true;
        mEngine.getActiveGuidanceManager().setConfig(config);
        // As NavigationActivity.onStart makes it, with its state listener.
        mBar = new GuidanceBar(mApp, null);
        mController = new GuidanceController(mApp, mBar);
        mController.addListener(new GuidanceController.GuidanceStateListener() {
            @Override
            public void onGuidanceStateChanged(State newState) {
                mStates.add(newState);
            }
        });
    }

    @After
    public void tearDown() {
        // The controller is destroyed while the engine still exists; the engine manager is cleared
        // afterwards, and setUp starts a new one for each test.
        mController.destroy();
        EngineManager.clearEngineManager();
    }

    /**
     * The caller owns the returned location and must release it; the name becomes the bar's "for
     * Hall".
     */
    private Location place(String name, GeographicCoord position) {
        MutableAddressComponents components = new MutableAddressComponents();
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        Location location = mEngine.getLocationResolver().createUnsnappedLocation(position, components, null);
        components.release();
        return location;
    }

    /**
     * Sets the position without running the looper, so the bar does not redraw; the test uses this
     * to read the manager's state between two refreshes.
     */
    private void fix(double latitude, double longitude) {
        GPSLocation fix = mEngine.getLocationResolver().createGPSLocation(new GeographicCoord(latitude, longitude), 10f, 0f);
        mEngine.getLocationProvider().setGPSLocation(fix);
        fix.release();
    }

    private static void refresh() {
        // 500 ms of main-looper time, enough for one refresh of the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A fix, then the bar's next refresh. */
    private void drive(double latitude, double longitude) {
        fix(latitude, longitude);
        refresh();
    }

    private String bar() {
        // The icon resources and their short names share indexes; bar() appends the name whose
        // resource matches the drawable, or nothing if none matches.
        int[] icons = {R.drawable.adp_global_launcher_icon, R.drawable.adp_guidanceutility_rightturnbig_icon,
            R.drawable.adp_guidanceutility_circlecenterbig_icon};
        String[] iconNames = {"launcher", "right", "destination"};
        String text = ((TextView) mBar.findViewById(R.id.view_guidancebar_text)).getText() + " | "
                + ((TextView) mBar.findViewById(R.id.view_guidancebar_distance)).getText() + " | ";
        // The shadow drawable reports the resource id it was loaded from.
        int icon = shadowOf(((ImageView) mBar.getImageView()).getDrawable()).getCreatedFromResId();
        for (int i = 0; i < icons.length; i++) {
            text += icons[i] == icon ? iconNames[i] : "";
        }
        // The future turn is added only while its view is visible, as in "| then 396 m".
        View future = mBar.findViewById(R.id.view_guidancebar_futureturn);
        return text + (future.getVisibility() == View.VISIBLE
                ? " | then " + ((TextView) mBar.findViewById(R.id.view_guidancebar_futureturn_distance)).getText() : "");
    }

    @Test
    public void theBarFollowsGuidanceAlongTheTrack() {
        drive(START.getLatitude(), START.getLongitude());
        List<Location> destinations = Arrays.asList(place("Gate", GATE), place("Hall", HALL));
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        prefs.add(new RouteUserPreferences());
        RouteDirector director = mEngine.createRouteDirector(destinations, prefs, (short) 0, null);
        ActiveGuidanceManager guidance = mEngine.getActiveGuidanceManager();
        guidance.setActive(director);
        // The test drops its own references once the manager has the route.
        director.release();
        for (Location destination : destinations) {
            destination.release();
        }
        // The route is still calculating here; the next drive lets the first turn appear.
        assertEquals(State.STATE_CALCULATING, guidance.getState());

        // Calculated from the start, where the car still is.
        drive(37.7750, -122.4200);
        assertEquals("Turn right for Hall | 500 m | right | then 396 m", bar());
        // 0.0022 degrees north is about 244 m, so 500 − 244 = 256 m remain to the turn.
        drive(37.7772, -122.4200);
        assertEquals("Turn right for Hall | 256 m | right | then 396 m", bar());
        // 88 m east of the leg: off the route, which the bar does not show; then back.
        drive(37.7772, -122.4190);
        // The listener receives STATE_LEFT_ROUTE, but the bar keeps its last text.
        assertEquals("Turn right for Hall | 256 m | right | then 396 m", bar());
        drive(37.7780, -122.4200);
        assertEquals("Back on route |  | launcher", bar());
        drive(37.7785, -122.4200);
        // 0.0010 degrees short of GATE is about 111 m.
        assertEquals("Turn right for Hall | 111 m | right | then 396 m", bar());
        // The waypoint is passed between two refreshes: the active route changes (the waypoint
        // no longer remaining), so the next refresh redraws the bar, telling its listeners again.
        fix(37.7795, -122.4201);
        assertEquals(State.STATE_VIA_POINT_REACHED, guidance.getState());
        drive(37.7795, -122.4180);
        // 0.0025 degrees of longitude west of HALL is about 220 m, and only the arrival remains,
        // so there is no future turn.
        assertEquals("Arrive at Hall | 220 m | destination", bar());
        drive(37.7795, -122.4156);
        // With guidance ended, the next refresh shows the app name and the launcher icon.
        guidance.setActive(null);
        refresh();
        assertEquals("SmartGPS |  | launcher", bar());

        // The second STATE_NORMAL comes from the redraw after the waypoint, and
        // STATE_VIA_POINT_REACHED, which the manager reported at the waypoint, is not among the
        // listener's states.
        assertEquals(Arrays.asList(State.STATE_NORMAL, State.STATE_LEFT_ROUTE, State.STATE_BACK_ON_TRACK, State.STATE_NORMAL,
                State.STATE_NORMAL, State.STATE_DESTINATION_REACHED, State.STATE_INACTIVE), mStates);
    }
}
