/*
 * Checks MySpinLocationFactory.parseNmea under Robolectric. An RMC sentence must give a
 * GPS-provider location with position, speed, bearing and full UTC time. A GGA sentence must give
 * position, altitude and a time of day. Void, no-fix, truncated, unsupported or null input must
 * raise a ParseException that carries a message.
 */
package com.bosch.myspin.serversdk.vehicledata.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MySpinLocationFactoryTest {

    @Test
    public void rmcGivesPositionSpeedBearingAndTime() throws Exception {
        Location location = MySpinLocationFactory.parseNmea(
                "$GPRMC,123519.250,A,4807.038,N,01131.000,W,022.4,084.4,161226,003.1,W*6A");

        assertEquals(LocationManager.GPS_PROVIDER, location.getProvider());
        // Latitude comes as degrees and minutes: 4807.038 gives 48 + 7.038/60 = 48.1173.
        assertEquals(48.1173, location.getLatitude(), 1e-7);
        // W makes the value negative: 01131.000 gives -(11 + 31/60) = -11.5166667.
        assertEquals(-11.516666667, location.getLongitude(), 1e-7);
        // The speed field is in knots and becomes m/s: 22.4 × 0.514444 ≈ 11.52.
        assertEquals(22.4 * 0.514444444, location.getSpeed(), 1e-4);
        assertEquals(84.4, location.getBearing(), 1e-4);
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds so that only the 250 ms taken from the sentence's time
        // field is added below.
        expected.clear();
        expected.set(2026, Calendar.DECEMBER, 16, 12, 35, 19);
        // The time field 123519.250 combines with the date field into 12:35:19 UTC plus 250 ms.
        assertEquals(expected.getTimeInMillis() + 250, location.getTime());
    }

    @Test
    public void ggaGivesPositionAndAltitudeAtTodaysTime() throws Exception {
        Location location = MySpinLocationFactory.parseNmea(
                "$GPGGA,064036.289,4836.5375,N,12102.5598029,E,1,04,3.2,200.2,M,,,,0000*0E");

        // 48 + 36.5375/60 = 48.608958333, and 121 + 2.5598029/60 = 121.04266338 (E stays
        // positive).
        assertEquals(48.608958333, location.getLatitude(), 1e-7);
        assertEquals(121.04266338, location.getLongitude(), 1e-7);
        assertEquals(200.2, location.getAltitude(), 1e-9);
        // GGA carries no speed or course, so neither may be set.
        assertFalse(location.hasSpeed());
        assertFalse(location.hasBearing());
        // GGA has no date, so only the UTC time of day is checked.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(location.getTime());
        assertEquals(6, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(40, time.get(Calendar.MINUTE));
        assertEquals(36, time.get(Calendar.SECOND));
        assertEquals(289, time.get(Calendar.MILLISECOND));
    }

    @Test
    public void rejectsMalformedAndUnknownSentences() {
        // In order: RMC status V, GGA fix quality 0, too few fields, a GSV sentence, and null.
        String[] bad = {
                "$GPRMC,123519,V,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", // void fix
                "$GPGGA,064036.289,4836.5375,N,12102.5598,E,0,04,3.2,200.2,M,,,,0000*0E", // no fix
                "$GPGGA,064036.289,4836.5375,N", // too short
                "$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74",
                null,
        };
        for (String sentence : bad) {
            try {
                MySpinLocationFactory.parseNmea(sentence);
                fail("accepted " + sentence);
            } catch (ParseException expected) {
                // An empty message would also fail, not only a missing exception.
                assertTrue(expected.getMessage().length() > 0);
            }
        }
    }
}
