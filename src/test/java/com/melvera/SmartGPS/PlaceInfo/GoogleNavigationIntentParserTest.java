/*
 * Checks that view intents with geo: or google.navigation: URIs are accepted and turned into a
 * destination. setUp installs map data into a temporary folder, starts the engine there and places
 * the vehicle at a fixed position. parse sends each URI through canParseIntent and then parse,
 * with the engine's location resolver and off-board search factory. Each case is compared as a
 * compact "name @ lat,lon" string, so a destination without a name reads "null @ …".
 */
package com.melvera.SmartGPS.PlaceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * Navigation and geo intents read as PlaceInfoActivity reads them, with the engine's resolver and
 * off-board search, the vehicle at the Civic Center.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleNavigationIntentParserTest {

    /**
     * A fresh folder for each test, so each engine starts on its own installed map data; tearDown
     * clears the engine again.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Phone.installMapData(mFolder.getRoot().getPath());
        EngineManager.getEngineManager().startEngineInit(mFolder.getRoot().getPath(), null, null, null, null, null,
                null, null);
        Engine engine = EngineManager.getEngineManager().getEngine();
        // A URI without a usable position is searched around this point (37.7793, -122.4175), as
        // the address expectations below rely on.
        GPSLocation vehicle = new GPSLocation(new GeographicCoord(37.7793, -122.4175), 0, 0);
        engine.getLocationProvider().setGPSLocation(vehicle);
        // Only the local reference is released, after it has been handed to the location provider.
        vehicle.release();
    }

    @After
    public void tearDown() {
        EngineManager.clearEngineManager();
    }

    private static Intent intent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** "name @ lat,lon" of the parsed destination, or null. */
    private static String parse(String uri) {
        Intent intent = intent(uri);
        assertTrue(uri, GoogleNavigationIntentParser.canParseIntent(intent));
        Engine engine = EngineManager.getEngineManager().getEngine();
        Location location = GoogleNavigationIntentParser.parse(intent, engine.getLocationResolver(),
                engine.getOffboardSearchFactory());
        if (location == null) {
            return null;
        }
        GeographicCoord position = location.getPosition();
        String name = location.getName();
        // Position and name are read before the release that ends this reference to the location.
        location.release();
        return name + " @ " + position.getLatitude() + "," + position.getLongitude();
    }

    @Test
    public void positionsAreTakenAsGivenAndOtherIntentsAreNoDestination() {
        assertEquals("null @ 37.7955,-122.3937", parse("geo:37.7955,-122.3937?z=15"));
        // With a coordinate query and a bracketed label, the label becomes the name and the
        // query's coordinates replace the 0,0 position.
        assertEquals("Mission Diner @ 37.7599,-122.4148", parse("geo:0,0?q=37.7599,-122.4148(Mission+Diner)"));
        assertEquals("null @ 37.6213,-122.379", parse("google.navigation:q=37.6213,-122.3790&mode=d"));

        assertFalse(GoogleNavigationIntentParser.canParseIntent(new Intent(Intent.ACTION_MAIN)));
        assertFalse(GoogleNavigationIntentParser.canParseIntent(intent("https://maps.example.com/?q=cafe")));
        // A geo URI without coordinates is rejected.
        assertFalse(GoogleNavigationIntentParser.canParseIntent(intent("geo:somewhere")));
        // A navigation URI without a q parameter is rejected.
        assertFalse(GoogleNavigationIntentParser.canParseIntent(intent("google.navigation:mode=w")));
    }

    @Test
    public void anAddressIsLookedUpOffBoardAroundTheVehicleOrTheGivenPosition() {
        assertEquals("1800 Market St @ 37.7712,-122.4241", parse("google.navigation:q=1800+Market+St"));
        // A geo position of 0,0 gives no search centre, so the cafe is still found near the
        // vehicle.
        assertEquals("Ferry Building Cafe @ 37.7955,-122.3937", parse("geo:0,0?q=Ferry%20Building%20Cafe"));
        // Around London the San Francisco cafe is out of reach; nowhere is there a "Nowhere Lane".
        assertNull(parse("geo:51.5074,-0.1278?q=Ferry+Building+Cafe"));
        assertNull(parse("google.navigation:q=Nowhere+Lane"));
    }
}
