/*
 * Lays ten coordinates out as a 300-pixel-high ListView of 100-pixel rows, connects it to a
 * MapController through MapListConnector, and checks which icons the map holds. The icon provider
 * turns a list position into a parking icon at that row's coordinate. The map stays empty until
 * showVisibleItems(true), then follows the visible rows as the list scrolls, and is emptied again
 * by showVisibleItems(false). icons() renders the controller's added icons as their latitudes so
 * each state is compared as one string.
 */
package com.melvera.SmartGPS.MyPlaces;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconProvider;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of ten places, three rows of it visible at a time, connected to a map as MyPlacesActivity's list
 * fragments connect theirs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapListConnectorTest {

    /**
     * Assigned inside the test before icons() is first called; icons() reads it with no null
     * check.
     */
    private MapController mMapController;

    /** The latitudes of the icons on the map. */
    private String icons() {
        // Latitudes are kept in the order getAddedIcons yields them, so the expected strings also
        // fix the icons' order.
        List<Double> latitudes = new ArrayList<Double>();
        for (MapIcon icon : mMapController.getAddedIcons()) {
            latitudes.add(icon.getPosition().getLatitude());
        }
        return latitudes.toString();
    }

    @Test
    public void theVisibleRowsPlacesAreOnTheMapWhileTheListIsShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<GeographicCoord> places = new ArrayList<GeographicCoord>();
        for (int i = 0; i < 10; i++) {
            // Integer sums divided once give 37.77 for i = 0 up to 37.779 for i = 9, with no
            // accumulated rounding, so Double.toString prints exactly the values the assertions
            // expect.
            places.add(new GeographicCoord((37770 + i) / 1000.0, -122.42));
        }
        final ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<GeographicCoord>(activity, 0, places) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new 100-pixel row is built on every call with convertView unused; only the row
                // height matters here.
                TextView row = new TextView(getContext());
                row.setHeight(100);
                return row;
            }
        });
        // A 300-pixel list of 100-pixel rows shows exactly three rows, 0 to 2, which is why three
        // icons are expected.
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        mMapController = new MapController(activity, null, null, null, "vespucci", 1.0f, null, true, null, null, false,
                "themes", null);
        MapListConnector connector = new MapListConnector(mMapController, new MapIconProvider() {
            @Override
            public MapIcon getIcon(int position) {
                // The position is resolved through the list's own adapter, so each icon sits at
                // its row's coordinate.
                return new MapIcon((GeographicCoord) list.getItemAtPosition(position),
                        new MapIconTypeInfo(POIIconType.POIIconType_PARKING), -1);
            }
        }, list, true);
        // Posted main-thread work runs first, so the empty result shows that building the
        // connector alone adds no icons.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", icons());

        connector.showVisibleItems(true);
        assertEquals("[37.77, 37.771, 37.772]", icons());
        assertEquals(CameraMode.SHOW, mMapController.getCamera().getMode());
        // Row 2 scrolls to the top, making rows 2 to 4 visible; the idle lets layout and the
        // connector react before checking.
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[37.772, 37.773, 37.774]", icons());

        connector.showVisibleItems(false);
        assertEquals("[]", icons());
    }
}
