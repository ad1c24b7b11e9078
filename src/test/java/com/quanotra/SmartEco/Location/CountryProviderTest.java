/*
 * Builds an Engine over a two-place map file, one place on each side of the border, then moves the
 * engine's position. It checks that CountryProvider tells its listeners only when the country
 * changes, and only while resumed. VoiceSelection is one of those listeners and stores a voice for
 * the new country in the default preferences. Each move advances the fake clock by one poll
 * interval, so every move gets one check.
 */
package com.quanotra.SmartEco.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.VoiceSelection;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The country of the engine's position as BaseMapWithSquaresActivity observes it, over map data
 * with places on both sides of the US-Mexico border.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountryProviderTest {

    /**
     * A new empty folder for each test, holding the engine's map data.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Engine mEngine;

    private void moveTo(double latitude, double longitude) {
        // Gives the engine a fix at that point, then releases the fix object once the provider has
        // it.
        GPSLocation fix = new GPSLocation(new GeographicCoord(latitude, longitude), 10, 0);
        mEngine.getLocationProvider().setGPSLocation(fix);
        fix.release();
        // One poll interval of the fake clock, so the provider's periodic check runs after each
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CountryProvider.POLL_INTERVAL));
    }

    @Test
    public void listenersAreToldWhenThePositionMovesIntoAnotherCountry() throws Exception {
        File mapData = new File(mFolder.getRoot(), Engine.MAP_DATA_FILE);
        // The map data file may sit in a subfolder, which must exist before writing.
        mapData.getParentFile().mkdirs();
        Files.write(mapData.toPath(), Arrays.asList(
                "place|Harbor Fuel|1|32.7157|-117.1611|1|Harbor Dr|San Diego|92101|CA|US|||||",
                "place|Avenida Cafe|3|32.5149|-117.0382|1|Av Revolucion|Tijuana|22000|BC|MX|||||"),
                StandardCharsets.UTF_8);
        mEngine = new Engine(mFolder.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        CountryProvider provider = new CountryProvider(app, mEngine, "GB");
        // Before any position, true falls back to the default "GB" passed in, while false gives
        // null.
        assertEquals("GB", provider.getCurrentCountry(true));
        assertNull(provider.getCurrentCountry(false));

        final List<String> told = new ArrayList<String>();
        provider.addListener(new CountryProvider.CountryChangedListener() {
            @Override
            public void onCountryChanged(String countryCode, CountryProvider p) {
                told.add(countryCode);
            }
        });
        // Stores its chosen voice under VOICE_PREFERENCE_KEY when told of a change.
        provider.addListener(new VoiceSelection(mEngine, app));
        // Polling only happens between onResume and onPause.
        provider.onResume();
        moveTo(32.70, -117.15);
        moveTo(32.52, -117.02);
        // A third move, still in Mexico, adds no event: listeners hear only of a change.
        moveTo(32.50, -117.00);
        assertEquals(Arrays.asList("US", "MX"), told);
        assertEquals("en-MX", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(VoiceSelection.VOICE_PREFERENCE_KEY, null));

        // Paused, the move back is not reported to listeners, yet the current country read
        // directly is US.
        provider.onPause();
        moveTo(32.70, -117.15);
        assertEquals(Arrays.asList("US", "MX"), told);
        assertEquals("US", provider.getCurrentCountry(false));
    }
}
