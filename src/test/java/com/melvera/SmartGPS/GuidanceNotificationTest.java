package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.host.Phone;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;

/**
 * The notification that NavigatorService shows while guidance runs, for a route started from a
 * place of the main map's squares and cancelled from the turn list.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidanceNotificationTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void navigatorServiceIsInTheForegroundWithItsNotificationWhileGuidanceRuns() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        final ShadowService service = shadowOf(mPhone.service(NavigatorService.class));
        assertNull(service.getLastForegroundNotification());

        // What a registered user with the navigation licence has.
        final Context app = mPhone.application;
        final ActiveGuidanceManager guidance = mPhone.allowGuidance();

        // A place of the squares, its route, Go (the store knows no licence: its dialog's Continue).
        final ActivityController<? extends Activity> go = go(main);
        Phone.answer(DialogInterface.BUTTON_NEGATIVE, app.getString(R.string.ID_COMMON_CONTINUE_BUTTON));
        mPhone.idle(0);

        // Guidance runs: the service is in the foreground with its notification.
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance.getState());
        final Notification notification = service.getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(service.isForegroundStopped());
        assertEquals(NotificationBarIds.GUIDANCE_RUNNING.ordinal(), service.getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_TITLE),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_ACTIVE_TEXT),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_EXIT_TEXT),
                notification.actions[0].title.toString());

        // Go leads back to the main map, which shows the turn list while guidance runs; its
        // cancel button (the top bar's last) and the dialog's Cancel route end guidance.
        final ActivityController<? extends Activity> turns = mPhone.next(mPhone.next(go));
        final ArrayList<View> buttons = turns.get().findViewById(R.id.topControlBar).getTouchables();
        assertTrue(buttons.get(buttons.size() - 1).performClick());
        mPhone.idle(0);
        Phone.answer(DialogInterface.BUTTON_POSITIVE, app.getString(R.string.ID_CANCEL_ROUTE_BUTTON));
        mPhone.idle(0);

        // Guidance ends: the service is back in the background.
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, guidance.getState());
        assertTrue(service.isForegroundStopped());
        // The notification stays, as the service's while it runs (see NavigatorService).
        assertFalse(service.getNotificationShouldRemoved());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationBarIds.GUIDANCE_RUNNING.ordinal()));
    }

    @Test
    public void goAsksAnUnregisteredUserToRegisterAndCarriesOnOnceSignedIn() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        final Context app = mPhone.application;
        final ActivityController<? extends Activity> go = go(main);
        final AlertDialog registration = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ID_REGISTRATION_MENU_TITLE), shadowOf(registration).getTitle().toString());
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, main.get().getEngine().getActiveGuidanceManager().getState());

        // Use an existing account; its screen signs in (a test's own calls: the account's token
        // and the screen's RESULT_OK, as the licence server's stand-in refuses every sign-in).
        assertTrue(registration.getListView().performItemClick(null, 0, 0));
        final Intent signIn = shadowOf(go.get()).getNextStartedActivity();
        assertEquals(UseAccountActivity.class.getName(), signIn.getComponent().getClassName());
        go.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN), "token").commit();
        go.restart();
        shadowOf(go.get()).receiveResult(signIn, Activity.RESULT_OK, null);
        go.resume();
        mPhone.idle(0);

        // Go carries on: the store knows no licence, so its activation dialog.
        assertEquals(app.getString(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A place of the main map's squares, its route and Go. */
    private ActivityController<? extends Activity> go(ActivityController<MainActivity> main) throws Exception {
        Phone.tap(main.get().findViewById(R.id.rolodex_yelp));
        final ActivityController<? extends Activity> place = mPhone.next(main);
        Phone.press(place.get(), mPhone.application.getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON));
        final ActivityController<? extends Activity> go = mPhone.next(place);
        assertTrue(go.get().findViewById(R.id.goButton).performClick());
        mPhone.idle(0);
        return go;
    }
}
