package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the app keeps when it starts again as a new process: the route being driven, which
 * NavigatorService stores as guidance changes and RestorePersistedRouteRunner resumes, and the
 * places saved to the wishlist and the recent places, in My Places. Beside them, the turn list
 * that such a route opens for a user without the navigation licence.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveRouteRestartTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void theRouteDrivenWhenTheAppWasSwipedAwayIsResumedAtTheNextStart() throws Exception {
        final ActivityController<? extends Activity> go = startRoute(false);
        final String route = describe(guidance());
        final RouteDirector direct = guidance().getActive();
        final Location place = direct.getDestinations(false).get(0);
        final double latitude = (37.7749 + place.getPosition().getLatitude()) / 2;
        final double longitude = (-122.4194 + place.getPosition().getLongitude()) / 2;
        // The same route through a waypoint halfway (the test's own call: the app makes routes
        // through waypoints only from shared ones), which is reached before leaving.
        final Engine engine = EngineManager.getEngineManager().getEngine();
        final Location waypoint = engine.getLocationResolver().createUnsnappedLocation(new GeographicCoord(latitude, longitude), null, null);
        guidance().setActive(engine.createRouteDirector(Arrays.asList(waypoint, place), direct.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED), (short) 0, null));
        mPhone.drive(latitude, longitude);

        restart(go, latitude, longitude);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance().getState());
        assertEquals(route, describe(guidance()));
    }

    @Test
    public void aRouteCancelledBeforeLeavingIsNotResumed() throws Exception {
        final ActivityController<? extends Activity> go = startRoute(false);
        mPhone.drive(37.775, -122.419);
        // The turn list's cancel button (its top bar's last) and the dialog's Cancel route.
        final ActivityController<? extends Activity> turns = mPhone.next(mPhone.next(go));
        final ArrayList<View> buttons = turns.get().findViewById(R.id.topControlBar).getTouchables();
        assertTrue(buttons.get(buttons.size() - 1).performClick());
        mPhone.idle(0);
        final Button cancel = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mPhone.application.getString(R.string.ID_CANCEL_ROUTE_BUTTON), cancel.getText().toString());
        assertTrue(cancel.performClick());
        mPhone.idle(0);
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, guidance().getState());

        restart(turns, 37.775, -122.419);
        assertEquals(ActiveGuidanceManager.State.STATE_INACTIVE, guidance().getState());
    }

    @Test
    public void theTurnListOpenedWhileTheRouteIsCalculatedShowsItOnTheMapOnceItIsCalculated() throws Exception {
        final ActivityController<? extends Activity> main = mPhone.next(startRoute(false));
        main.pause().stop();
        final ActivityController<TurnListActivity> turns = Robolectric.buildActivity(TurnListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).create().start();
        // The route calculated anew with its options (as the navigation screen's route options do)
        // just as the turn list opens: its first update comes before the calculation ends.
        final RouteDirector active = guidance().getActive();
        guidance().startRecalcWithPrefs(active.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED).get(0)).release();
        active.release();
        turns.postCreate(null).resume().visible();
        mPhone.idle(1000);
        final MapFragment map = (MapFragment) turns.get().getSupportFragmentManager().findFragmentById(R.id.turnListMapFragment);
        assertEquals(CameraMode.SHOW, map.getMapController().getDefaultCameraMode());
    }

    @Test
    public void placesSavedToTheWishlistAndTheRecentPlacesAreInMyPlacesAfterANewStart() throws Exception {
        // The place is saved to the wishlist, then a route to it started (a recent place).
        final ActivityController<? extends Activity> go = startRoute(true);
        final String name = "Mission Diner";

        final ActivityController<MainActivity> main = restart(go, 37.775, -122.419);
        mPhone.idle(1000);
        assertTrue(Phone.button(main.get().findViewById(R.id.handle), R.drawable.adp_controlbar_myplaces_bton).performClick());
        final ActivityController<? extends Activity> places = mPhone.next(main);
        final ViewPager pages = places.get().findViewById(R.id.pager);
        for (int page = 0; page < 2; page++) {
            pages.setCurrentItem(page, false);
            String shown = "";
            for (int i = 0; i < 200 && !shown.contains(name); i++) {
                mPhone.idle(100);
                Thread.sleep(50);
                shown = Phone.texts(pages.getChildAt(page));
            }
            assertTrue(shown, shown.contains(name));
            // The address, as the list's model holds it.
            final ISearchResult item = (ISearchResult) ((ListView) pages.getChildAt(page).findViewById(android.R.id.list)).getAdapter().getItem(0);
            assertEquals("2200 Mission St", item.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET));
            assertEquals("San Francisco", item.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT));
        }
    }

    /**
     * A registered user with guidance allowed (the account's token, and the engine's config as the
     * store writes it from the navigation licence) takes a place of the squares, or one searched
     * for by name and saved to the wishlist, its route and Go.
     */
    private ActivityController<? extends Activity> startRoute(boolean save) throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        final Context app = mPhone.application;
        final String token = app.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(token, "token").commit();
        Phone.allowGuidance(main.get().getEngine());
        final ActivityController<? extends Activity> place;
        if (save) {
            // A place searched for by name, its menu (the bottom bar's button) and Save.
            assertTrue(((View) main.get().findViewById(R.id.handle).findViewById(R.id.keywordEditText).getParent()).performClick());
            final ActivityController<? extends Activity> search = mPhone.next(main);
            final EditText keyword = search.get().findViewById(R.id.keywordEditText);
            keyword.setText("Mission Diner");
            mPhone.idle(1000);
            keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            final ActivityController<? extends Activity> results = mPhone.next(search);
            final ListView list = results.get().findViewById(R.id.resultsListView);
            for (int i = 0; i < 400 && list.getChildCount() == 0; i++) {
                mPhone.idle(100);
                Thread.sleep(50);
            }
            mPhone.idle(1000);
            assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
            place = mPhone.next(results);
            assertTrue(Phone.button(place.get().findViewById(R.id.bottomControlBar), R.drawable.adp_placeinfoactivity_menu_bton).performClick());
            mPhone.idle(0);
            final ListView menu = place.get().findViewById(R.id.menuList);
            for (int i = 0; i < menu.getChildCount(); i++) {
                if (Phone.texts(menu.getChildAt(i)).contains(app.getString(R.string.ID_PLACEINFO_SAVE_BUTTON))) {
                    assertTrue(menu.performItemClick(menu.getChildAt(i), i, i));
                }
            }
            mPhone.idle(1000);
        } else {
            Phone.tap(main.get().findViewById(R.id.rolodex_yelp));
            place = mPhone.next(main);
        }
        Phone.press(place.get(), app.getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON));
        final ActivityController<? extends Activity> go = mPhone.next(place);
        assertTrue(go.get().findViewById(R.id.goButton).performClick());
        mPhone.idle(0);
        // The store knows no licence: its dialog's Continue.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        mPhone.idle(0);
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, guidance().getState());
        // The licence server knows no account, so a registered user's next start would stop at the
        // store: the test's registration is taken back, and with it the clearing of the saved data
        // that a new user's token asks of the next start (MainEngineServiceParams).
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(token).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove("com.melvera.SmartGPS.MainEngineServiceParams.SettingClearCloudmadeDir").commit();
        return go;
    }

    /**
     * The app swiped away from the screen shown (torn down, no exit), then started anew as a new
     * process, with guidance allowed from its engine's start and whenever the store writes the
     * licence, the user where the app was left.
     */
    private ActivityController<MainActivity> restart(ActivityController<? extends Activity> shown, double latitude, double longitude) throws Exception {
        shown.pause().stop().destroy();
        mPhone.restart();
        EngineManager.getEngineManager().registerInitListener(new EngineManager.EngineInitListener() {
            @Override
            public void onEngineInitComplete(final Engine engine) {
                Phone.allowGuidance(engine);
                ((MainApplication) mPhone.application).getStoreInstance().registerLicenceUpdateListener(() -> Phone.allowGuidance(engine));
            }

            @Override
            public void onEngineInitFailed(Engine.Error error) {
            }
        });
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(latitude, longitude);
        return main;
    }

    private static ActiveGuidanceManager guidance() {
        return EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();
    }

    /** The active route's remaining destinations (names and positions) and its route option. */
    private static String describe(ActiveGuidanceManager guidance) {
        final RouteDirector director = guidance.getActive();
        final StringBuilder route = new StringBuilder();
        for (Location destination : director.getDestinations(true)) {
            route.append(destination.getName()).append(' ').append(destination.getPosition().getLatitude())
                    .append(' ').append(destination.getPosition().getLongitude()).append(", ");
        }
        return route.append(director.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED).get(0).mPreset).toString();
    }
}
