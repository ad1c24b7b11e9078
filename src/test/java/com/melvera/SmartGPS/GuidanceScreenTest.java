package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.host.Phone;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The navigation screen while a licensed user drives a route started with Go. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceScreenTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void theGuidanceBarFollowsTheDriveToTheArrivalScreenAndCancelRouteEndsGuidance() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        // A registered user with a month's navigation licence, and guidance allowed in the engine's
        // config as the store writes it (the test's own calls).
        final Context app = mPhone.application;
        final ActiveGuidanceManager guidance = mPhone.allowGuidance();
        mPhone.license("navigation_month", System.currentTimeMillis() + 30 * 24 * 3600 * 1000L);

        // The places square's Civic Center Garage, 0.3 mi north-east (its first page, which it
        // flips through, and rolls on as new lists come, so it is tapped at once): its route and Go.
        final Rolodex places = main.get().findViewById(R.id.rolodex_yelp);
        places.flip(0);
        Phone.tap(places);
        final ActivityController<? extends Activity> place = mPhone.next(main);
        Phone.press(place.get(), app.getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON));
        final ActivityController<? extends Activity> go = mPhone.next(place);
        assertTrue(go.get().findViewById(R.id.goButton).performClick());
        mPhone.idle(0);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance.getState());
        // Go leads back to the main map, whose default screen while guidance runs is, for a user
        // the store licenses (FlowHandler.openDefaultActivity), the navigation screen.
        final NavigationActivity navigation = (NavigationActivity) mPhone.next(mPhone.next(go)).get();
        assertEquals("Arrive at Civic Center Garage 0.3 mi ", Phone.texts(navigation.findViewById(R.id.guidanceBar)));

        // Half way there, at 30 mph.
        mPhone.drive(37.7771, -122.41845, 13.5f);
        assertEquals("Arrive at Civic Center Garage 0.2 mi ", Phone.texts(navigation.findViewById(R.id.guidanceBar)));

        // The control bar: pause, the info choice, settings.
        final ArrayList<View> controls = navigation.findViewById(R.id.handleControlBar).getTouchables();
        assertTrue(controls.get(1).performClick());
        mPhone.idle(500);
        assertEquals(app.getString(R.string.ID_NAVIGATION_ROUTE_PAUSED) + " ", Phone.texts(navigation.findViewById(R.id.guidanceBar)));
        assertTrue(controls.get(1).performClick());
        mPhone.idle(500);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance.getState());
        assertEquals("Arrive at Civic Center Garage 0.2 mi ", Phone.texts(navigation.findViewById(R.id.guidanceBar)));

        // The info choice's menu: heading, then speed, which the info button then shows.
        assertTrue(controls.get(2).performClick());
        mPhone.idle(0);
        final ListView menu = navigation.findViewById(R.id.menuList);
        assertEquals(2, menu.getAdapter().getCount());
        assertTrue(menu.performItemClick(null, 1, 0));
        mPhone.idle(500);
        assertEquals("30 mph", ((TextView) controls.get(2)).getText().toString());

        // At the destination: the arrival screen.
        mPhone.drive(37.7793, -122.4175);
        assertEquals(ActiveGuidanceManager.State.STATE_DESTINATION_REACHED, guidance.getState());
        final TextView arrival = navigation.findViewById(R.id.arrivalPlaceName);
        assertTrue(arrival.isShown());
        assertEquals("Civic Center Garage", arrival.getText().toString());
        assertEquals(app.getString(R.string.ID_ARRIVAL_SCREEN_DESINATION_ON_RIGHT),
                ((TextView) navigation.findViewById(R.id.arrivalDirection)).getText().toString());

        // The guidance bar's cancel asks; Cancel route ends guidance and the screen.
        assertTrue(navigation.findViewById(R.id.view_guidancebar_cancelButton).performClick());
        mPhone.idle(0);
        assertEquals(app.getString(R.string.ID_NAVIGATION_CANCEL_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Phone.answer(DialogInterface.BUTTON_POSITIVE, app.getString(R.string.ID_CANCEL_ROUTE_BUTTON));
        mPhone.idle(500);
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, guidance.getState());
        assertTrue(navigation.isFinishing());
    }
}
