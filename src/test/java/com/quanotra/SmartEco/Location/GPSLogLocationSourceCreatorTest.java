/*
 * Writes a five-sentence NMEA log and replays it through the source that
 * GPSLogLocationSourceCreator makes. Every sentence goes to the listener as NMEA, and each fix
 * becomes one GPS location. A fix joins the GGA and RMC sentences that share a time stamp. The
 * replay keeps the log's timing on Robolectric's fake clock, so the fix logged one second later
 * comes only after 1000 ms.
 */
package com.quanotra.SmartEco.Location;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GPSLogLocationSourceCreatorTest {

    /**
     * Two fixes, at 12:35:19 and 12:35:20 UTC, with a satellite-view sentence between them that
     * carries no position.
     */
    private static final String GGA1 = "$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    private static final String RMC1 = "$GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
    private static final String GSV = "$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74";
    private static final String RMC2 = "$GPRMC,123520.00,A,4807.138,N,01131.000,E,030.0,090.0,230394,003.1,W*6A";
    private static final String GGA2 = "$GPGGA,123520.00,4807.138,N,01131.000,E,1,08,0.9,546.0,M,46.9,M,,*47";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void replaysEachSentenceAndOneLocationPerFixAtTheLogsPace() throws Exception {
        File log = mFolder.newFile("drive.nmea");
        FileWriter writer = new FileWriter(log);
        for (String line : Arrays.asList(GGA1, RMC1, GSV, RMC2, GGA2)) {
            // NMEA lines end in carriage return and line feed.
            writer.write(line + "\r\n");
        }
        writer.close();
        final List<String> events = new ArrayList<String>();
        final List<Location> fixes = new ArrayList<Location>();
        LocationSource source = new GPSLogLocationSourceCreator(log.getPath()).create();
        source.start(new LocationSource.Listener() {
            @Override
            public void onNewLocation(LocationSourceType sourceType, Location location) {
                events.add(sourceType.name());
                fixes.add(location);
            }

            @Override
            public void onNewNMEA(long timestamp, String nmea) {
                events.add(nmea);
            }
        }, false);

        // The first fix's location comes only after RMC2, the first sentence of the next time, has
        // gone out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(GGA1, RMC1, GSV, RMC2, "GPS"), events);
        // The second fix was logged one second later.
        shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
        assertEquals(5, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        source.stop();
        assertEquals(Arrays.asList(GGA2, "GPS"), events.subList(5, 7));
        // Each fix joins its GGA's altitude to its RMC's speed and bearing.
        assertFix(fixes.get(0), 48.1173, 545.4, 22.4, 84.4);
        assertFix(fixes.get(1), 48.118966667, 546.0, 30.0, 90.0);
    }

    private static void assertFix(Location fix, double latitude, double altitude, double knots, double bearing) {
        assertEquals(latitude, fix.getLatitude(), 1e-7);
        // 01131.000 E gives 11 + 31 / 60 = 11.516666667 for both fixes.
        assertEquals(11.516666667, fix.getLongitude(), 1e-7);
        assertEquals(altitude, fix.getAltitude(), 1e-9);
        // NMEA speed is in knots and Location speed in m/s: 22.4 × 0.514444444 ≈ 11.524.
        assertEquals(knots * 0.514444444, fix.getSpeed(), 1e-4);
        assertEquals(bearing, fix.getBearing(), 1e-4);
    }
}
