package com.melvera.SmartGPS;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Destinations as a user finds and keeps them: the main map's search, the place screen's menu and
 * My Places.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndMyPlacesTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void aKeywordOrACategoryFindsPlacesAndAddressesWhichFilterSortAndOpenAPlace() throws Exception {
        final ActivityController<? extends Activity> search = searchScreen();

        // A keyword with several results, places and addresses; the filters keep one kind.
        ActivityController<? extends Activity> results = results(search, "market");
        final List<String> market = asList("Market Street Fuel", "Market St", "1800 Market St");
        assertEquals(market, rows(results.get()));
        Phone.press(results.get(), "Places");
        assertEquals(asList("Market Street Fuel"), rows(results.get()));
        Phone.press(results.get(), "Addresses");
        assertEquals(asList("Market St", "1800 Market St"), rows(results.get()));
        Phone.press(results.get(), "All");
        assertEquals(market, rows(results.get()));
        back(results, search);

        // Best match first; sorted by distance, nearest first.
        results = results(search, "f");
        assertEquals(asList("Ferry Building Cafe", "Ferry Building", "Market Street Fuel", "San Francisco",
                "1 Ferry Building", "SFO International"), rows(results.get()));
        Phone.press(results.get(), "Sort");
        mPhone.idle(0);
        choose(results.get(), "By distance");
        assertEquals(asList("Market Street Fuel", "San Francisco", "Ferry Building Cafe", "Ferry Building",
                "1 Ferry Building", "SFO International"), rows(results.get()));
        back(results, search);

        // A keyword that finds nothing says so.
        results = results(search, "xyzzy");
        assertEquals(emptyList(), rows(results.get()));
        assertTrue(results.get().findViewById(R.id.emptySearchResultsList).isShown());
        back(results, search);

        // The field cleared, a category of the search screen's list: its places, nearest first; a
        // row opens its place.
        assertTrue(search.get().findViewById(R.id.cancelIcon).performClick());
        final ListView categories = search.get().findViewById(R.id.searchOptionsListView);
        mPhone.idle(600);
        assertTrue(categories.performItemClick(null, titles(categories, R.id.title).indexOf("Restaurant"), 0));
        results = mPhone.next(search);
        assertEquals(asList("Mission Diner", "Ferry Building Cafe"), rows(results.get()));
        assertEquals("Ferry Building Cafe", text(place(results, 1).get(), R.id.placeInfoName));
    }

    @Test
    public void thePlaceMenuDialsThePlaceAndSavesItInTheWishlistOnce() throws Exception {
        final Activity place = place(results(searchScreen(), "market"), 0).get();
        assertEquals("Market Street Fuel", text(place, R.id.placeInfoName));

        pressIcon(place, R.drawable.adp_placeinfoactivity_menu_bton);
        choose(place, "Call");
        final Intent dial = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 415 555 0101", dial.getDataString());

        for (int i = 1; i <= 2; i++) {
            pressIcon(place, R.drawable.adp_placeinfoactivity_menu_bton);
            choose(place, "Save");
            final int saved = i;
            assertSoon(saved, ShadowToast::shownToastCount);
            assertEquals("Market Street Fuel saved to Wishlist", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(asList("Market Street Fuel"), safe("Temporary"));
    }

    @Test
    public void myPlacesListsItsPlacesOnTheMapAndNavigatesDeletesAddsAndClearsThem() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        // A place in the wishlist, as the place screen's Save keeps it, and a recent one, as Go does.
        save("Temporary", "Civic Center Garage", 37.7793, -122.4175);
        save("RecentlySelected", "Mission Diner", 37.7599, -122.4148);
        pressIcon(main.get(), R.drawable.adp_controlbar_myplaces_bton);
        final ActivityController<? extends Activity> myPlaces = mPhone.next(main);
        final Activity places = myPlaces.get();

        // Each tab lists its places, and the map shows them.
        assertSoon(asList("Civic Center Garage"), () -> titles(list(places, 0), R.id.title));
        assertSoon(asList(37.7793), () -> icons(places));
        Phone.press(places, "Recent");
        assertSoon(asList("Mission Diner"), () -> titles(list(places, 1), R.id.title));
        assertSoon(asList(37.7599), () -> icons(places));

        // A row's Navigate opens the place screen.
        mPhone.idle(600);
        assertTrue(list(places, 1).performItemClick(null, 0, 0));
        mPhone.idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final ActivityController<? extends Activity> place = mPhone.next(myPlaces);
        assertEquals("Mission Diner", text(place.get(), R.id.placeInfoName));
        back(place, myPlaces);

        // Delete asks, and OK removes the row.
        assertTrue(list(places, 1).performItemClick(null, 0, 0));
        mPhone.idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        mPhone.idle(0);
        answer("Delete this place?");
        assertSoon(emptyList(), () -> titles(list(places, 1), R.id.title));

        // Add chooses a place through search; it comes first in the wishlist.
        Phone.press(places, "Wishlist");
        mPhone.idle(600);
        Phone.press(places, "Add");
        final ActivityController<? extends Activity> search = mPhone.next(myPlaces);
        final ActivityController<? extends Activity> results = results(search, "market");
        pick(results, 0);
        back(results, search);
        back(search, myPlaces);
        assertSoon(asList("Market Street Fuel", "Civic Center Garage"), () -> titles(list(places, 0), R.id.title));

        // Clear all asks, and OK empties the list.
        Phone.press(places, "Clear all");
        mPhone.idle(0);
        answer("Delete all places in the wishlist?");
        assertSoon(emptyList(), () -> titles(list(places, 0), R.id.title));
    }

    @Test
    public void myPlacesStillListsItsPlacesWhenTheScreenIsTurned() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        save("Temporary", "Civic Center Garage", 37.7793, -122.4175);
        pressIcon(main.get(), R.drawable.adp_controlbar_myplaces_bton);
        final ActivityController<? extends Activity> myPlaces = mPhone.next(main);
        assertSoon(asList("Civic Center Garage"), () -> titles(list(myPlaces.get(), 0), R.id.title));

        myPlaces.recreate();
        mPhone.idle(0);
        assertSoon(asList("Civic Center Garage"), () -> titles(list(myPlaces.get(), 0), R.id.title));
    }

    /** The search screen, opened from the main map's search field once the phone has a position. */
    private ActivityController<? extends Activity> searchScreen() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        Phone.tap((View) main.get().findViewById(R.id.handle).findViewById(R.id.keywordEditText).getParent());
        mPhone.idle(0);
        return mPhone.next(main);
    }

    /** A keyword typed into the search screen's field and the keyboard's search key: the results screen. */
    private ActivityController<? extends Activity> results(ActivityController<? extends Activity> search, String keyword) throws Exception {
        mPhone.idle(600);
        final EditText field = search.get().findViewById(R.id.keywordEditText);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return mPhone.next(search);
    }

    /** The place screen that a row of the results opens. */
    private ActivityController<? extends Activity> place(ActivityController<? extends Activity> results, int row) throws Exception {
        pick(results, row);
        return mPhone.next(results);
    }

    /** Taps a row of the results once the search has ended. */
    private void pick(ActivityController<? extends Activity> results, int row) throws Exception {
        rows(results.get());
        mPhone.idle(600);
        assertTrue(((ListView) results.get().findViewById(R.id.resultsListView)).performItemClick(null, row, 0));
    }

    /** The titles of a results screen's rows, once its search has ended (its progress row gone). */
    private List<String> rows(Activity activity) throws InterruptedException {
        final ListView list = activity.findViewById(R.id.resultsListView);
        assertSoon(true, () -> list.getAdapter().areAllItemsEnabled());
        return titles(list, R.id.title);
    }

    /** The texts that a list's rows show in a view. */
    private static List<String> titles(ListView list, int view) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(view)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /** The list of a My Places tab. */
    private static ListView list(Activity places, int tab) {
        final Class<?> type = (tab == MyPlacesActivity.TAB_WISHLIST)
                ? MyPlacesActivity.MyPlacesWishListFragment.class : MyPlacesActivity.MyPlacesRecentsFragment.class;
        for (Fragment fragment : ((MyPlacesActivity) places).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((ListFragment) fragment).getListView();
            }
        }
        throw new AssertionError(type);
    }

    /** The latitudes of the icons that a screen's map shows. */
    private static List<Double> icons(Activity activity) {
        final List<Double> latitudes = new ArrayList<>();
        for (Fragment fragment : ((MyPlacesActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                for (MapIcon icon : ((MapFragment) fragment).getMapController().getAddedIcons()) {
                    latitudes.add(icon.getPosition().getLatitude());
                }
            }
        }
        return latitudes;
    }

    /** A place kept in a list of the data store, as the app keeps it. */
    private void save(String safe, String name, double latitude, double longitude) {
        final MutableAddressComponents address = new MutableAddressComponents();
        address.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        address.addComponent(AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE, "poi");
        final MutableKeyValuePairs values = MutableKeyValuePairs.create();
        values.addValueForKey("Onboard", "provider");
        final Location place = EngineManager.getEngineManager().getEngine().getLocationResolver()
                .createUnsnappedLocation(new GeographicCoord(latitude, longitude), address, values);
        ((MainApplication) mPhone.application).savePlace(safe, place, SearchResultType.SEARCH_RESULT_POI, "Onboard", null);
        place.release();
    }

    /** The names of the places in a list of the data store. */
    private static List<String> safe(String name) {
        final DataStore store = EngineManager.getEngineManager().getDataStore();
        final DataStore.Query query = new DataStore.Query();
        query.mDefaultSearchMode = DataStore.Query.DefaultSearchMode.ExcludeByDefault;
        query.mNameExceptions.add(name);
        query.mIncludedResultTypes.add(DataStore.Query.IncludedResultTypes.ResultTypeLocation);
        final List<String> names = new ArrayList<>();
        final DataStore.Transaction transaction = store.beginTransaction();
        try {
            final ISearchResultList places = store.runQuery(transaction, query);
            for (int i = 0; i < places.getResultCount(); i++) {
                final ISearchResult place = places.getResultItem(i);
                names.add(place.getName());
                place.release();
            }
            places.release();
        } finally {
            transaction.endTransaction();
        }
        return names;
    }

    /** Taps the image button of a screen that shows an icon. */
    private void pressIcon(Activity activity, int icon) {
        assertTrue(Phone.button(activity.getWindow().getDecorView(), icon).performClick());
        mPhone.idle(0);
    }

    /** Taps the item of the action menu shown that says a text. */
    private void choose(Activity activity, String text) {
        final ListView menu = activity.findViewById(R.id.menuList);
        final int position = titles(menu, R.id.text).indexOf(text);
        assertTrue(text, position >= 0);
        assertTrue(menu.performItemClick(null, position, 0));
        mPhone.idle(0);
    }

    /** Answers OK to the dialog shown last, which asks a question. */
    private void answer(String question) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        mPhone.idle(0);
    }

    /** Lets the app's threads work until a value is as expected. */
    private <T> void assertSoon(T expected, Supplier<T> actual) throws InterruptedException {
        for (int i = 0; i < 500 && !expected.equals(actual.get()); i++) {
            mPhone.idle(20);
            Thread.sleep(20);
        }
        assertEquals(expected, actual.get());
    }

    /** Leaves a screen (Back, unless it finished itself): the screen beneath it gets its result and shows again. */
    private void back(ActivityController<? extends Activity> from, ActivityController<? extends Activity> to) throws Exception {
        if (!from.get().isFinishing()) {
            from.get().onBackPressed();
        }
        mPhone.close(from);
        to.restart();
        shadowOf(to.get()).receiveResult(from.get().getIntent(), shadowOf(from.get()).getResultCode(), shadowOf(from.get()).getResultIntent());
        to.resume();
        mPhone.idle(0);
    }
}
