package com.melvera.SmartGPS.DistributedRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

/** Routes that the user's other devices share, as the engine's distributed route manager hands them on. */
@RunWith(RobolectricTestRunner.class)
public class SharedRouteTest {

    /** Civic Center Garage, the shared routes' destination. */
    private static final GeographicCoord GARAGE = new GeographicCoord(37.7793, -122.4175);

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void aSharedRouteIsAskedAboutIgnoredOrAcceptedAndDeletedWhenCancelled() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        // A registered user with route sharing on, whose licence allows guidance.
        final MainApplication app = (MainApplication) mPhone.application;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putBoolean(app.getString(R.string.PREF_KEY_SHARE_ROUTE), true).commit();
        final ActiveGuidanceManager guidance = mPhone.allowGuidance();

        // A route from another device: the prompt; Ignore starts nothing.
        ActivityController<? extends Activity> prompt = share(app, 1);
        Phone.answer(DialogInterface.BUTTON_NEGATIVE, app.getString(R.string.ID_SHARED_ROUTE_NEW_ROUTE_IGNORE_BUTTON_TEXT));
        mPhone.idle(500);
        assertTrue(prompt.get().isFinishing());
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, guidance.getState());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The next one, accepted: guidance to it, the main map, and the user takes part in it.
        prompt = share(app, 2);
        Phone.answer(DialogInterface.BUTTON_POSITIVE, app.getString(R.string.ID_SHARED_ROUTE_NEW_ROUTE_ACCEPT_BUTTON_TEXT));
        mPhone.idle(500);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance.getState());
        final RouteDirector route = guidance.getActive();
        final Location destination = route.getDestinations(true, null).get(0);
        assertEquals(GARAGE.getLatitude(), destination.getPosition().getLatitude(), 1e-6);
        destination.release();
        route.release();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        final String participating = app.getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING);
        assertTrue(preferences.getBoolean(participating, false));

        // The main map shows the turn list; its cancel asks about the shared route. Backed out
        // of, the dialog leaves guidance and the turn list as they were.
        final ActivityController<? extends Activity> turns = mPhone.open(shadowOf(main.get()).getNextStartedActivity());
        final ArrayList<View> buttons = turns.get().findViewById(R.id.topControlBar).getTouchables();
        assertTrue(buttons.get(buttons.size() - 1).performClick());
        mPhone.idle(0);
        assertEquals(app.getString(R.string.ID_SHARED_ROUTE_CANCEL_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        mPhone.idle(500);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance.getState());
        assertFalse(turns.get().isFinishing());

        // Delete: guidance ends, and the route is stored as completed.
        assertTrue(buttons.get(buttons.size() - 1).performClick());
        mPhone.idle(0);
        Phone.answer(DialogInterface.BUTTON_POSITIVE, app.getString(R.string.ID_SHARED_ROUTE_CANCEL_DELETE_SHARED_ROUTE_BUTTON_TEXT));
        mPhone.idle(500);
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, guidance.getState());
        assertTrue(turns.get().isFinishing());
        assertFalse(preferences.getBoolean(participating, true));
        final PersistentSharedRoute stored = DistributedRouteUtils.getPersistentSharedRouteFromDataStore(
                EngineManager.getEngineManager().getDataStore());
        assertEquals(2, stored.getSequenceNumber());
        assertEquals(1, stored.getCompletedWaypoints());
        stored.release();
    }

    /**
     * A route to the garage that another device shared (this sequence number), as the
     * manager gets it from the store's sync; the prompt that the app then opens.
     */
    private ActivityController<? extends Activity> share(MainApplication app, int sequenceNumber) throws Exception {
        final Location garage = app.getEngine().getLocationResolver().createUnsnappedLocation(GARAGE, null, null);
        final PersistentSharedRoute route = PersistentSharedRoute.create(Collections.singletonList(garage),
                Collections.singletonList(0), 0, sequenceNumber, RouteUserPreferences.Preset.PRESET_CAR_FASTEST);
        garage.release();
        app.getDistributedRouteManager().persistentSharedRouteObjectChanged(route);
        route.release();
        mPhone.idle(500);
        final Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DistributedRouteActivity.class.getName(), prompt.getComponent().getClassName());
        final ActivityController<? extends Activity> activity = mPhone.open(prompt);
        assertEquals(app.getString(R.string.ID_SHARED_ROUTE_NEW_ROUTE_MESSAGE_TEXT),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return activity;
    }
}
