/*
 * Feeds MainActivity ACTION_VIEW intents with geo: and google.navigation: URIs, at launch or
 * through newIntent on a running activity, and reads the place screen the activity starts next.
 * The Phone rule launches the activity, moves the vehicle, idles the app and returns each newly
 * started screen. text() reads a TextView on a screen, and createRoute presses the place screen's
 * create-route button and returns the route screen. The tests cover manifest resolution, a
 * labelled position, a malformed URI, address and street queries, starting guidance past a licence
 * dialog, and a destination outside the map data.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.melvera.host.Phone;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Another app's navigation intent (google.navigation: or geo:), which MainActivity hands to the
 * place screen, from a cold start and with the app running; then a route to the place.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationIntentTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void anotherAppsIntentOpensThePlaceAndItsRouteLeadsToGuidance() throws Exception {
        // Each scheme must resolve to exactly one activity, MainActivity, so no chooser can stand
        // between the other app and this one.
        for (String uri : new String[] {"geo:37.7955,-122.3937", "google.navigation:q=Mission+Diner"}) {
            final List<ResolveInfo> found = mPhone.application.getPackageManager().queryIntentActivities(view(uri), 0);
            assertEquals(uri, 1, found.size());
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        }

        // Cold: a named position opens under its name.
        final ActivityController<MainActivity> main = mPhone.launch(view("geo:0,0?q=37.7955,-122.3937(Ferry+Building+Cafe)"));
        ActivityController<? extends Activity> place = mPhone.next(main);
        assertEquals("Ferry Building Cafe", text(place, R.id.placeInfoName));
        // The geo URI carries only a position and a label, so the address field is expected empty.
        assertEquals("", text(place, R.id.placeInfoAddress));
        // The place screen is finished and closed and main restarted and resumed, so the next
        // intents reach a running activity.
        place.get().finish();
        mPhone.close(place);
        main.restart().resume();

        // Running: a malformed URI leaves the map; an address query opens the place found.
        mPhone.drive(37.7749, -122.4194);
        // A URI with no usable position must start nothing and leave the map open.
        main.newIntent(view("geo:nowhere"));
        mPhone.idle(1000);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
        // The idle gives the query time to be resolved before the started place screen is taken.
        main.newIntent(view("google.navigation:q=Market+Street+Fuel"));
        mPhone.idle(1000);
        place = mPhone.next(main);
        assertEquals("Market Street Fuel", text(place, R.id.placeInfoName));
        assertEquals("1800 Market St, San Francisco", text(place, R.id.placeInfoAddress));

        // Its route and Go, for a registered user with the navigation licence.
        final Context app = mPhone.application;
        // The returned guidance manager is kept to check, once Go is handled, that guidance
        // reached its normal state.
        final ActiveGuidanceManager guidance = mPhone.allowGuidance();
        final ActivityController<? extends Activity> go = createRoute(place);
        // The distance shown runs from the driven position to the place found for the query.
        assertEquals("0.4 mi", text(go, R.id.goEtaBarDistance));
        assertTrue(go.get().findViewById(R.id.goButton).performClick());
        mPhone.idle(0);
        // The store knows no licence: its dialog's Continue.
        final Button proceed = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.ID_COMMON_CONTINUE_BUTTON), proceed.getText().toString());
        assertTrue(proceed.performClick());
        mPhone.idle(0);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance.getState());
    }

    @Test
    public void anAddressWithItsTownOrAStreetOpensItsPlaceAndItsRouteScreen() throws Exception {
        // Each row holds a URI, the expected place name and the expected address; the same address
        // through both schemes, and with state and postcode, must open the same place.
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        // The address once (a house number's name is its street); a street's route screen names it.
        for (String[] intent : new String[][] {
                {"google.navigation:q=1800+Market+St,+San+Francisco", "Address", "1800 Market St, San Francisco"},
                {"geo:0,0?q=1800+Market+St,+San+Francisco", "Address", "1800 Market St, San Francisco"},
                {"geo:0,0?q=1800+Market+St,+San+Francisco,+CA+94102", "Address", "1800 Market St, San Francisco"},
                {"google.navigation:q=Market+St", "Street", "Market St, San Francisco"}}) {
            main.newIntent(view(intent[0]));
            mPhone.idle(1000);
            final ActivityController<? extends Activity> place = mPhone.next(main);
            assertEquals(intent[0], intent[1], text(place, R.id.placeInfoName));
            assertEquals(intent[0], intent[2], text(place, R.id.placeInfoAddress));
            // The route screen must name the same address the place screen showed.
            final ActivityController<? extends Activity> go = createRoute(place);
            assertEquals(intent[0], intent[2], text(go, R.id.goAddress));
            // The route screen then the place screen are closed and main resumed, so each row
            // starts from the map.
            go.get().finish();
            mPhone.close(go);
            place.get().finish();
            mPhone.close(place);
            main.restart().resume();
        }
    }

    @Test
    public void aDestinationOutsideTheMapShowsTheRouteError() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        // South of the map data's area.
        main.newIntent(view("geo:37.50,-122.40"));
        mPhone.idle(1000);
        createRoute(mPhone.next(main));
        assertEquals(mPhone.application.getString(R.string.ID_ROUTE_CALC_NOTIFICATION_ERROR),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static String text(ActivityController<? extends Activity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** The place screen's Create route, and the route screen it opens. */
    private ActivityController<? extends Activity> createRoute(ActivityController<? extends Activity> place) throws Exception {
        // The button is found by its displayed text, so a change to that string resource changes
        // which control is pressed.
        Phone.press(place.get(), mPhone.application.getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON));
        final ActivityController<? extends Activity> go = mPhone.next(place);
        // The idle runs after the route screen is taken so its calculation can finish before
        // callers read it.
        mPhone.idle(1000);
        return go;
    }
}
