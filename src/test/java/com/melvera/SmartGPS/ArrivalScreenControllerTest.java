/*
 * Drives a route through a waypoint to a destination and checks what ArrivalScreenController shows
 * at each point. The test builds a real engine on map data in a temporary folder and allows
 * guidance in its config. It then makes the controller on a bare activity and starts its updates.
 * Each GPS fix is followed by half a second of main-looper time, so the controller's update has
 * run before the visible texts are compared. The arrival panel must appear only beside a reached
 * stop, say on which side the stop lies, and go away when its button is pressed.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The arrival screen on a navigation screen, as NavigationActivity makes it, along a route from a start to
 * a waypoint 500 m north and a destination 400 m east of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArrivalScreenControllerTest {

    /**
     * Holds the map data and is the engine's root directory.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Engine mEngine;
    private Activity mActivity;

    /**
     * Clears the engine manager so the next test starts with a new engine.
     */
    @After
    public void tearDown() {
        EngineManager.clearEngineManager();
    }

    /**
     * Builds a named location at the coordinates; the address components are released once the
     * location has been made from them.
     */
    private Location place(String name, double latitude, double longitude) {
        MutableAddressComponents components = new MutableAddressComponents();
        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        Location location = mEngine.getLocationResolver().createUnsnappedLocation(
                new GeographicCoord(latitude, longitude), components, null);
        components.release();
        return location;
    }

    /** A fix, then the screen's next update. */
    private void drive(double latitude, double longitude, float heading) {
        // The fix carries the heading that decides left or right on the arrival panel; it is
        // released once the provider has it.
        GPSLocation fix = mEngine.getLocationResolver().createGPSLocation(new GeographicCoord(latitude, longitude), 10f,
                heading);
        mEngine.getLocationProvider().setGPSLocation(fix);
        fix.release();
        // Without this idle the controller's update would not have run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The texts shown on the screen. */
    private List<String> texts(View view, List<String> texts) {
        // Walks the tree depth first, so the texts come in layout order; hidden views add nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        } else if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private String screen() {
        // The list's toString form, "[]" when no text is shown, is what the assertions compare.
        return texts(mActivity.findViewById(android.R.id.content), new ArrayList<String>()).toString();
    }

    /** Presses the button with the text. */
    private void press(String text) {
        ArrayList<View> found = new ArrayList<View>();
        // The first view whose text matches is clicked; if there is none, get(0) throws.
        mActivity.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void reachingTheWaypointAndTheDestinationShowsEachOnItsSideUntilClosed() throws Exception {
        Phone.installMapData(mFolder.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        // The engine must be initialised before getEngine returns it.
        EngineManager.getEngineManager().startEngineInit(mFolder.getRoot().getPath(), null, null, null, null, app, null,
                null);
        mEngine = EngineManager.getEngineManager().getEngine();
        // A navigation licence, as the store would put it in the config.
        ActiveGuidanceManager.Config config = mEngine.getActiveGuidanceManager().getConfig();
        // The changed config only takes effect once it is written back with setConfig.
        config.mActiveGuidanceAllowed = true;
        mEngine.getActiveGuidanceManager().setConfig(config);
        // NavigationActivity.onEngineReady, then onResume.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrivalScreenController controller = new ArrivalScreenController(mActivity);
        controller.startUpdate();

        // Gate lies 0.0045° of latitude (about 500 m) north of the start. Hall lies 0.0045° of
        // longitude (about 400 m at this latitude) east of Gate.
        drive(37.7750, -122.4200, 0);
        List<Location> destinations = Arrays.asList(place("Gate", 37.7795, -122.4200), place("Hall", 37.7795, -122.4155));
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        prefs.add(new RouteUserPreferences());
        RouteDirector director = mEngine.createRouteDirector(destinations, prefs, (short) 0, null);
        mEngine.getActiveGuidanceManager().setActive(director);
        // The test releases its own handles once the route director holds the destinations.
        director.release();
        for (Location destination : destinations) {
            destination.release();
        }
        // About 250 m along the first leg, far from both stops, so nothing is shown.
        drive(37.7772, -122.4200, 0);
        assertEquals("[]", screen());

        // Heading north, 9 m west of the waypoint.
        drive(37.7795, -122.4201, 0);
        // 0.0001° of longitude is about 9 m, so the waypoint lies east while heading north, that
        // is, on the right.
        assertEquals("[Waypoint, Resume trip, Gate, Your waypoint is on the right]", screen());
        press("Resume trip");
        // After the waypoint is left behind and the car is about 185 m along the second leg, the
        // panel must be gone.
        drive(37.7795, -122.4180, 90);
        assertEquals("[]", screen());

        // Heading east, 11 m south of the destination.
        drive(37.7794, -122.4156, 90);
        // Hall lies about 11 m north, to the left when heading east (90°).
        assertEquals("[Destination, Close, Hall, Your destination is on the left]", screen());
        press("Close");
        // The same fix after Close checks that the panel stays shut while the car is still at the
        // destination.
        drive(37.7794, -122.4156, 90);
        assertEquals("[]", screen());
        // stopUpdate pairs with startUpdate above.
        controller.stopUpdate();
    }
}
