/*
 * Tests the two GPS sources that GPSLocationSourceCreator makes. With no LocationManager, the
 * source reads NMEA sentences from a connected head unit's SDK. It passes each sentence on and
 * builds one location from a GGA and RMC pair with the same time. With a LocationManager, it takes
 * the phone's GPS fixes, but drops one that sits exactly at 0,0 with high accuracy.
 */
package com.quanotra.SmartEco.Location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bosch.myspin.serversdk.MySpinServerSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationProviderLocationSourceTest {

    /**
     * Both sentences carry the same time stamp, so together they make one fix.
     */
    private static final String GGA = "$GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    private static final String RMC = "$GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";

    private final List<String> mNmea = new ArrayList<String>();
    private final List<Location> mLocations = new ArrayList<Location>();

    /**
     * Fails the test if any location arrives with a source type other than GPS.
     */
    private final LocationSource.Listener mListener = new LocationSource.Listener() {
        @Override
        public void onNewLocation(LocationSourceType sourceType, Location newLocation) {
            assertEquals(LocationSourceType.GPS, sourceType);
            mLocations.add(newLocation);
        }

        @Override
        public void onNewNMEA(long timestamp, String newNMEAString) {
            mNmea.add(newNMEAString);
        }
    };

    @Test
    public void carGpsSentencesReachTheListenerAsOneLocation() throws Exception {
        // A null LocationManager selects the head-unit NMEA path.
        LocationSource source = new GPSLocationSourceCreator(null).create();
        source.start(mListener, false);
        MySpinServerSDK headUnit = MySpinServerSDK.sharedInstance();
        // The app is registered and connected before sentences are sent; the finally block stops
        // the source and disconnects even if a send throws.
        headUnit.registerApplication((Application) RuntimeEnvironment.getApplication());
        headUnit.connect();
        try {
            headUnit.sendNmea(GGA);
            headUnit.sendNmea(RMC);
            // Delivers the sentences queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            source.stop();
            headUnit.disconnect();
        }

        assertEquals(Arrays.asList(GGA, RMC), mNmea);
        assertEquals(1, mLocations.size());
        Location location = mLocations.get(0);
        assertEquals(48.1173, location.getLatitude(), 1e-7);
        assertEquals(11.516666667, location.getLongitude(), 1e-7);
        // 22.4 knots from the RMC, in m/s.
        assertEquals(22.4 * 0.514444444, location.getSpeed(), 1e-4);
        // The GGA's HDOP and satellites ride on the RMC's fix.
        assertEquals(0.9f, location.getExtras().getFloat("HDOP"), 1e-6);
        // 8 is the satellite count in the GGA sentence.
        assertEquals(8, location.getExtras().getInt("satellites"));
    }

    @Test
    public void phoneGpsDropsOnlyAPreciseFixAtZeroZero() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // A real LocationManager under Robolectric's shadow selects the phone GPS path.
        LocationSource source = new GPSLocationSourceCreator(locationManager).create();
        source.start(mListener, false);
        // West of Greenwich and south of the equator both coordinates are negative.
        for (double[] position : new double[][] {{0, 0}, {-34.6, -58.4}}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(position[0]);
            fix.setLongitude(position[1]);
            // 0.05 m makes both fixes precise, so the 0,0 fix is dropped for its position alone.
            fix.setAccuracy(0.05f);
            shadowOf(locationManager).simulateLocation(fix);
        }
        // Simulated fixes reach the source only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        source.stop();

        // Only the second fix got through.
        assertEquals(1, mLocations.size());
        assertEquals(-58.4, mLocations.get(0).getLongitude(), 1e-9);
    }
}
