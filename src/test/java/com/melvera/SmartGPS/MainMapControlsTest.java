package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapViewport;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraController;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.mutable.MutableFloat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The main map's own controls, used as the user does once the program is started and the
 * vehicle has a position: zoom, a drag to explore and back to following, and a square's place.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapControlsTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void theMapZoomsIsDraggedAndCentredAgainAndAPlacesSquareOpensThePlace() throws Exception {
        final MainActivity main = mPhone.launch().get();
        mPhone.drive(37.7749, -122.4194);
        final MapFragment map = main.getMapFragment();
        final CameraController camera = map.getMapController().getCamera();
        final MapViewport viewport = main.getEngine().getMapViewports().get(0);
        assertEquals(CameraMode.FOLLOW, camera.getMode());
        assertAt(37.7749, -122.4194, viewport.getPosition());

        // Zoom: on the phone's touch screen the buttons are hidden; they are turned on as a head unit's
        // connection turns them on (setMapFragment).
        assertEquals(View.GONE, main.findViewById(R.id.zoomButtonsLayout).getVisibility());
        map.enableZoomButtons(true);
        final float size = viewport.getMapSize();
        assertTrue(main.findViewById(R.id.zoomPlusBtn).performClick());
        until(() -> viewport.getMapSize() < size);
        assertEquals(size * 0.308642f, viewport.getMapSize(), 1);
        assertTrue(main.findViewById(R.id.zoomMinusBtn).performClick());
        until(() -> viewport.getMapSize() > size * 0.5f);
        assertEquals(size, viewport.getMapSize(), 1);

        // A drag moves the map under the finger and leaves follow mode; centre-me follows again.
        final View centreMe = main.findViewById(R.id.centerMeBtn);
        assertEquals(View.INVISIBLE, centreMe.getVisibility());
        final GeographicCoord underFinger = viewport.convertScreenToWorld(200, 200);
        drag(map.getViewportView(), 200, 200, 100, 150);
        until(() -> viewport.getPosition().getLongitude() > -122.4193 && centreMe.getVisibility() == View.VISIBLE);
        assertEquals(CameraMode.EXPLORE, camera.getMode());
        assertFalse(map.isDefaultCameraMode());
        final MutableFloat x = new MutableFloat();
        final MutableFloat y = new MutableFloat();
        viewport.convertWorldToScreen(underFinger, x, y);
        assertEquals(100, x.mValue, 1);
        assertEquals(150, y.mValue, 1);
        assertTrue(centreMe.performClick());
        assertEquals(CameraMode.FOLLOW, camera.getMode());
        until(() -> centreMe.getVisibility() == View.INVISIBLE);
        until(() -> Math.abs(viewport.getPosition().getLongitude() + 122.4194) < 1e-6);
        assertAt(37.7749, -122.4194, viewport.getPosition());

        // Left alone after a drag, the map returns to following by itself (the explore timer).
        drag(map.getViewportView(), 200, 200, 250, 300);
        assertEquals(CameraMode.EXPLORE, camera.getMode());
        mPhone.idle(10000);
        assertEquals(CameraMode.FOLLOW, camera.getMode());

        // A tap on the places square opens the place it shows.
        final Rolodex places = main.findViewById(R.id.rolodex_yelp);
        final View square = places.getCurrentView();
        final String name = ((TextView) square.findViewById(R.id.square_bottom_text)).getText().toString();
        assertNotEquals("", name);
        Phone.tap(places);
        final Intent placeInfo = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceInfoActivity.class.getName(), placeInfo.getComponent().getClassName());
        assertNotEquals(0, placeInfo.getLongExtra(PlaceInfoActivity.INTENT_EXTRA_LOCATION, 0));
        final PlaceInfoActivity info = Robolectric.buildActivity(PlaceInfoActivity.class, placeInfo).setup().get();
        assertEquals(name, ((TextView) info.findViewById(R.id.placeInfoName)).getText().toString());
    }

    /** A finger put down on a view, moved in steps and lifted. */
    private void drag(View view, float fromX, float fromY, float toX, float toY) {
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        mPhone.idle(0);
    }

    /** Lets the map draw its frames until a condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            mPhone.idle(20);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertAt(double latitude, double longitude, GeographicCoord position) {
        assertEquals(latitude, position.getLatitude(), 1e-6);
        assertEquals(longitude, position.getLongitude(), 1e-6);
    }
}
