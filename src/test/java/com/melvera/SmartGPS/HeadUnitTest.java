package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.host.Phone;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.Util.RouteCalcHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A car head unit connecting and disconnecting, through the head-unit SDK stand-in's own calls:
 * the screens are recreated for the car's display, and a walk is offered when the car goes.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitTest {

    @Rule
    public final Phone mPhone = new Phone();

    private final MySpinServerSDK mCar = MySpinServerSDK.sharedInstance();

    @Test
    public void theMainMapTurnsToTheCarsDisplayAndBackAndGoOffersAWalkWhenTheCarGoes() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);

        // Connected: the main map is made again in landscape, with the purchase overlay, as
        // nothing is purchased.
        final MainActivity phoneMap = main.get();
        mCar.connect();
        mPhone.idle(0);
        assertNotSame(phoneMap, main.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.purchase_notification).getVisibility());

        // Disconnected: following the sensor (asked before the screen goes, as the platform keeps
        // it for the screen made again), without the overlay.
        final MainActivity carMap = main.get();
        mCar.disconnect();
        mPhone.idle(0);
        assertNotSame(carMap, main.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, carMap.getRequestedOrientation());
        assertEquals(View.GONE, main.get().findViewById(R.id.purchase_notification).getVisibility());

        // A square's place (once the screen made again has filled its square), its route; the car
        // connects and goes while Go shows the route.
        final Rolodex places = main.get().findViewById(R.id.rolodex_yelp);
        for (int i = 0; i < 100 && (places.getAdapter().getCount() == 0 || places.getCurrentView() == places.getEmptyView()); i++) {
            mPhone.idle(100);
            Thread.sleep(20);
        }
        Phone.tap(places);
        final ActivityController<? extends Activity> place = mPhone.next(main);
        Phone.press(place.get(), mPhone.application.getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON));
        final ActivityController<? extends Activity> go = mPhone.next(place);
        assertEquals(mPhone.application.getString(R.string.ID_GO_NAVIGATION_MODE_OPTION_DRIVING), mode(go));
        mCar.connect();
        mPhone.idle(0);
        mCar.disconnect();
        mPhone.idle(0);

        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(mPhone.application.getString(R.string.ID_NAVIGATION_CHANGE_TO_PEDESTRIAN_MODE_CONFIRMED_MESSAGE),
                shadowOf(prompt).getMessage().toString());
        assertTrue(prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        mPhone.idle(200);

        // Yes: the route option is walking, and Go, made again, shows it.
        assertEquals(RouteCalcHandler.RouteOptType.Pedestrian.toString(), PreferenceManager.getDefaultSharedPreferences(mPhone.application)
                .getString(mPhone.application.getString(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION), null));
        assertEquals(mPhone.application.getString(R.string.ID_GO_NAVIGATION_MODE_OPTION_WALKING), mode(go));
    }

    private static String mode(ActivityController<? extends Activity> go) {
        return ((TextView) go.get().findViewById(R.id.goNavigationModeButtonValue)).getText().toString();
    }
}
