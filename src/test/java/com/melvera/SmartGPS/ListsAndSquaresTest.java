/*
 * Drives the main map through the Phone rule and checks four things: search results and their
 * distances in both unit settings, a saved place in My Places, taps on the places square, and a
 * place's check-in link. Screens are followed with next(), which idles, runs a tap and asks the
 * Phone for the activity that tap started. Lists in a screen or a dialog are read and tapped
 * through row(), which walks the view tree for the first visible list row whose texts start with a
 * given string. Searches fill their lists in the background, so shows() and the square's waits
 * idle and sleep in rounds until the expected text or page appears, up to a fixed number of
 * rounds.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Search.SearchResultsActivity;
import com.melvera.host.Phone;
import com.quanotra.SmartEco.UI.Rolodex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * What the main map's lists and squares show, and their taps: distances in the user's units,
 * the address of a saved place, taps on an empty square and with a finger that moves a little,
 * and a place's check-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsAndSquaresTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void searchResultsGiveDistancesInTheUnitsOfTheSettings() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        // At 37.7749, -122.4194 a search for "Market" lists the station with its address and its
        // distance in miles, the units in force before the settings change.
        shows(search(main, "Market"), "Market Street Fuel 1800 Market St, San Francisco 0.4 mi");

        // Settings → General → Units: kilometres; the next search's list follows.
        main.restart().resume();
        // The handle's touchables are used in order: the last one opens Settings, and the one
        // before it (used in the next test) opens My Places.
        final List<View> bar = main.get().findViewById(R.id.handle).getTouchables();
        final View settings = next(main, bar.get(bar.size() - 1)).get().getWindow().getDecorView();
        tapRow(settings, string(R.string.ID_SETTINGS_HEADER_GENERAL));
        // Gives the General page time to show its rows before Units is looked for.
        mPhone.idle(100);
        tapRow(settings, string(R.string.ID_SETTINGS_PREF_UNITS));
        mPhone.idle(0);
        // The choice of units appears as a dialog list, so the latest dialog is where kilometres
        // is picked.
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(),
                string(R.string.ID_SETTINGS_PREF_UNITS_KILOMETERS));
        main.restart().resume();
        // 583 m is about 0.36 mi, which was shown as 0.4 mi before, so the place's distance is the
        // same and only its units and rounding change.
        shows(search(main, "Market"), "Market Street Fuel 1800 Market St, San Francisco 583 m");
    }

    @Test
    public void myPlacesShowsTheAddressOfASavedPlace() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        final ActivityController<? extends Activity> place = menu(main, "Market Street Fuel");
        tapRow(place.get().findViewById(R.id.menuList), string(R.string.ID_PLACEINFO_SAVE_BUTTON));
        main.restart().resume();
        final List<View> bar = main.get().findViewById(R.id.handle).getTouchables();
        // The second-last touchable of the handle, next to Settings.
        final ActivityController<? extends Activity> myPlaces = next(main, bar.get(bar.size() - 2));
        assertEquals(MyPlacesActivity.class, myPlaces.get().getClass());
        shows(myPlaces, "Market Street Fuel 1800 Market St, San Francisco");
    }

    @Test
    public void aTapOnTheEmptyPlacesSquareDoesNothing() throws Exception {
        final MainActivity main = mPhone.launch().get();
        final Rolodex places = main.findViewById(R.id.rolodex_yelp);
        // No position has been driven to, so no search has run and the square's adapter is empty.
        assertEquals(0, places.getAdapter().getCount());
        Phone.tap(places);
        // Null here means the tap started no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aTapThatMovesAFewPixelsOpensTheSquaresPlaceAndASwipeRollsIt() throws Exception {
        final MainActivity main = mPhone.launch().get();
        mPhone.drive(37.7749, -122.4194);
        final Rolodex places = main.findViewById(R.id.rolodex_yelp);
        // Its first list comes from the search threads. The page shown: the square rolls on with
        // each new list and on its timer.
        for (int i = 0; i < 200 && places.getFirstVisiblePosition() < 0; i++) {
            mPhone.idle(50);
            Thread.sleep(50);
        }
        // The page is read after the wait, and both swipes are compared against it.
        final int page = places.getFirstVisiblePosition();
        // A 5 px move is still taken as a tap: the page stays and the place's screen is started.
        swipe(places, 5);
        assertEquals(page, places.getFirstVisiblePosition());
        assertEquals(PlaceInfoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        swipe(places, 40);
        // A 40 px swipe rolls one page on, wrapping at the end of the adapter; with 4 places, page
        // 3 goes back to 0.
        assertEquals((page + 1) % places.getAdapter().getCount(), places.getFirstVisiblePosition());
        // The earlier PlaceInfo start was already taken off the queue, so null proves the swipe
        // started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void checkInOpensThePlacesCheckInPage() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        final ActivityController<? extends Activity> place = menu(main, "Ferry Building Cafe");
        tapRow(place.get().findViewById(R.id.menuList), string(R.string.ID_PLACEINFO_CHECK_IN_BUTTON));
        final Intent page = shadowOf(place.get()).getNextStartedActivity();
        // Check-in opens the place's web page through an ACTION_VIEW intent rather than a screen
        // of the app.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.example.com/cafe", page.getDataString());
    }

    /** The main map's search for a keyword, its results screen. */
    private ActivityController<? extends Activity> search(ActivityController<MainActivity> main, String keyword)
            throws Exception {
        final View field = main.get().findViewById(R.id.handle).findViewById(R.id.keywordEditText);
        // The keyword field is not tapped itself: its parent is the view that opens the search
        // screen.
        final ActivityController<? extends Activity> search = next(main, (View) field.getParent());
        ((EditText) search.get().findViewById(R.id.topControlBar).findViewById(R.id.keywordEditText)).setText(keyword);
        final ActivityController<? extends Activity> results =
                next(search, () -> Phone.press(search.get(), string(R.string.ID_SEARCH_START_BUTTON)));
        assertEquals(SearchResultsActivity.class, results.get().getClass());
        return results;
    }

    /** A place found by the main map's search, its screen with its menu open. */
    private ActivityController<? extends Activity> menu(ActivityController<MainActivity> main, String name)
            throws Exception {
        final ActivityController<? extends Activity> results = search(main, name);
        // Waits for the results list to show the name before looking for its row.
        shows(results, name);
        final ActivityController<? extends Activity> place =
                next(results, () -> tapRow(results.get().findViewById(R.id.resultsListView), name));
        // Every image button in the bottom bar is clicked, which opens the place's menu list that
        // the callers then tap.
        for (View button : place.get().findViewById(R.id.bottomControlBar).getTouchables()) {
            if (button instanceof ImageButton) {
                assertTrue(button.performClick());
            }
        }
        mPhone.idle(0);
        return place;
    }

    private String string(int id) {
        return mPhone.application.getString(id);
    }

    /** A tap on the row of a list under a view (a screen's or a dialog's) that shows a text first. */
    private static void tapRow(View view, String text) {
        // row returns the click instead of doing it, so a missing row fails with the texts that
        // were found.
        final Runnable tap = row(view, text);
        assertNotNull(text + " not in " + Phone.texts(view), tap);
        tap.run();
    }

    /**
     * Searches depth first. For a ListView only the visible children are checked, and each child's
     * adapter position is the first visible position plus its index, so a row scrolled off screen
     * is never found. Then it recurses into the children of any ViewGroup, a ListView included.
     * Returns null when no row matches.
     */
    private static Runnable row(View view, String text) {
        for (int i = 0; view instanceof ListView && i < ((ListView) view).getChildCount(); i++) {
            final ListView list = (ListView) view;
            final View row = list.getChildAt(i);
            final int position = list.getFirstVisiblePosition() + i;
            if (Phone.texts(row).startsWith(text)) {
                // Passes the row's adapter position and id, as a real tap on the row would report
                // them to the list's listener.
                return () -> assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final Runnable tap = row(((ViewGroup) view).getChildAt(i), text);
            if (tap != null) {
                return tap;
            }
        }
        return null;
    }

    /** The screen that a tap on a view opens. */
    private ActivityController<? extends Activity> next(ActivityController<? extends Activity> from, View view)
            throws Exception {
        return next(from, () -> assertTrue(view.performClick()));
    }

    /** The screen that a tap opens, opened as Android does, the first stopped beneath it. */
    private ActivityController<? extends Activity> next(ActivityController<? extends Activity> from, Runnable tap)
            throws Exception {
        // Lets work still due on the current screen run before the tap, so the tap lands on a
        // settled screen.
        mPhone.idle(600);
        tap.run();
        mPhone.idle(0);
        // The Phone returns the activity the tap started, with from stopped beneath it.
        return mPhone.next(from);
    }

    /** A finger put down on the middle of a square, moved up by some pixels and lifted. */
    private void swipe(Rolodex square, float pixels) {
        // One down time is shared by all three events so they form a single gesture.
        final long down = SystemClock.uptimeMillis();
        final float x = square.getWidth() / 2f;
        final float y = square.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN is at the middle of the square, MOVE and UP are at y minus pixels, so the
            // finger moves up by that many pixels.
            final MotionEvent event = MotionEvent.obtain(down, down, action, x,
                    action == MotionEvent.ACTION_DOWN ? y : y - pixels, 0);
            square.dispatchTouchEvent(event);
            event.recycle();
        }
        // Gives the square a second to finish rolling or to start the tapped screen.
        mPhone.idle(1000);
    }

    /** Lets a screen's background work run until it shows a text. */
    private void shows(ActivityController<? extends Activity> screen, String text) throws InterruptedException {
        final View view = screen.get().getWindow().getDecorView();
        // Up to 200 rounds of 50 ms idling plus 50 ms of sleep while the search threads fill the
        // list.
        for (int i = 0; i < 200 && !Phone.texts(view).contains(text); i++) {
            mPhone.idle(50);
            Thread.sleep(50);
        }
        // On failure the message is every text the screen shows.
        assertTrue(Phone.texts(view), Phone.texts(view).contains(text));
    }
}
