package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineService;
import com.quanotra.SmartEco.UI.Rolodex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/**
 * The program started as the manifest starts it (MainApplication, the launcher), on a phone with
 * Wi-Fi, storage and Play billing, with the stand-in servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void theFirstStartDownloadsTheBundlesLoadsTheEngineAndShowsTheMapWithThePlacesNearby() throws Exception {
        assertTrue(mPhone.application instanceof MainApplication);
        final MainActivity main = mPhone.launch().get();
        assertEquals(Arrays.asList("MainActivity", "EngineLoadActivity", "BundleDownloadActivity", "EngineLoadActivity", "MainActivity"),
                mPhone.screens);
        final File filesDir = mPhone.application.getExternalFilesDir(null);
        assertTrue(new File(filesDir, "servers.xml").isFile());
        assertTrue(new File(filesDir, "poitypes.txt").isFile());
        assertTrue(new File(filesDir, "maps/mapdata.txt").isFile());
        assertNotNull(mPhone.service(NavigatorService.class));
        assertNotNull(mPhone.service(EngineService.class));

        // The main map: the engine, no loading view, the control bar and the squares.
        assertNotNull(main.getEngine());
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.handle).getVisibility());
        for (int id : new int[] {R.id.rolodex_yelp, R.id.rolodex_weather, R.id.rolodex_traffic, R.id.rolodex_gas}) {
            assertTrue(main.findViewById(id).isShown());
        }

        // A GPS fix near the map data's places: the position reaches the engine, and the squares
        // (set up once the country of the position is known) list what is near it.
        mPhone.drive(37.7749, -122.4194);
        final GeographicCoord position = main.getEngine().getLocationProvider().getLocation().getPosition();
        assertEquals(37.7749, position.getLatitude(), 1e-4);
        assertEquals(-122.4194, position.getLongitude(), 1e-4);
        final Rolodex places = main.findViewById(R.id.rolodex_yelp);
        assertTrue(places.getAdapter().getCount() > 0);
        assertNotNull(places.getCurrentView());
        // The speed limit of the speed camera by the position, 40 km/h, in the default miles.
        assertEquals("25 ", Phone.texts(main.findViewById(R.id.speedLimitIndicationWidget)));
        // The alerts: the POI engine's speed camera; the school zone nearer by is PhantomALERT's,
        // which stays off without its licence (StoreInstance.initialise found none).
        final Rolodex alerts = main.findViewById(R.id.rolodex_traffic);
        assertEquals(1, alerts.getAdapter().getCount());
        assertTrue(Phone.texts(alerts.getCurrentView()).contains("Speed camera"));
    }

    @Test
    public void aSecondStartGoesStraightToTheMapAndMapDataGoneIsDownloadedAgain() throws Exception {
        exit(mPhone.launch());
        mPhone.screens.clear();
        exit(mPhone.launch());
        assertEquals(Arrays.asList("MainActivity", "EngineLoadActivity", "MainActivity"), mPhone.screens);

        // The engine fails with ERROR_MAP_LOAD: the maps alone are downloaded, then the map is shown.
        final File mapData = new File(mPhone.application.getExternalFilesDir(null), "maps/mapdata.txt");
        assertTrue(mapData.delete());
        mPhone.screens.clear();
        final MainActivity main = mPhone.launch().get();
        assertEquals(Arrays.asList("MainActivity", "EngineLoadActivity", "BundleDownloadActivity", "EngineLoadActivity", "MainActivity"),
                mPhone.screens);
        assertTrue(mapData.isFile());
        assertNotNull(EngineManager.getEngineManager().getEngine());
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void theLoadingScreenTurnedWhileTheEngineLoadsStillReportsTheEngineReady() throws Exception {
        exit(mPhone.launch());
        final ActivityController<? extends Activity> load = mPhone.open(new Intent(mPhone.application, EngineLoadActivity.class));
        load.recreate();
        for (final long end = System.currentTimeMillis() + 60000; !load.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            mPhone.runServices();
            mPhone.idle(0);
        }
        assertTrue(load.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(load.get()).getResultCode());
    }

    /** Leaves the app through the notification's exit action, as the user does. */
    private void exit(ActivityController<MainActivity> main) throws Exception {
        main.newIntent(new Intent(MainActivity.ACTION_FINISH));
        mPhone.close(main);
    }
}
