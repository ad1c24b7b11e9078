/*
 * Drives a WeatherSquareController on a Rolodex from GPS fix to shown page. setUp points the HTTP
 * proxy at a local WeatherServer built from the California stub map data. It also binds a
 * Robolectric LocationProviderService through WrappedLocationManager and shows the square in a
 * bare activity. Each test feeds a fix through the shadow LocationManager, waits for the Rolodex
 * to switch page, and reads that page's text views. tearDown undoes setUp, clearing the proxy
 * properties so they do not leak into later tests.
 */
package com.melvera.SmartGPS.Squares.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.melvera.host.WeatherServer;
import com.quanotra.SmartEco.Location.LocationProviderService;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.UI.Rolodex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

/**
 * The weather square as MainActivity's squares set it up (BaseMapWithSquaresActivity.setupSquare:
 * the WEATHER square, no settings, made visible), fed the phone's fixes through the location
 * service as EngineService connects it, asking the weather server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSquareControllerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final LocationManager mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
    private WeatherServer mServer;
    private ServiceController<LocationProviderService> mLocationService;
    private Rolodex mSquare;
    private WeatherSquareController mController;

    @Before
    public void setUp() throws Exception {
        // The server answers from this map data file.
        mServer = new WeatherServer(new File("stubs/bundles/maps/1/california/mapdata.txt"));
        // Plain HTTP goes through the proxy, so the controller's request for its own host lands on
        // the local server's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        mLocationService = Robolectric.buildService(LocationProviderService.class).create();
        // Robolectric has no real service binding: bindService for this intent is answered with
        // the created service's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, LocationProviderService.class),
                new ComponentName(mApp, LocationProviderService.class), mLocationService.get().onBind(null));
        WrappedLocationManager.getSharedInstance().connectToService(mApp,
                new MainEngineServiceParams((MainApplication) mApp).createLastGPSFixManager());
        WrappedLocationManager.getSharedInstance().useGPSLocation(false);
        // Runs the posted connection callbacks, so the service is bound before any fix is sent.
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mSquare = new Rolodex(activity, Robolectric.buildAttributeSet().setStyleAttribute("@style/square").build());
        mSquare.setName("WEATHER");
        activity.setContentView(mSquare);
        // null for no settings, as the class comment describes.
        mController = new WeatherSquareController(activity.getLayoutInflater(), mSquare, "WEATHER", null);
        mController.setVisible(true);
    }

    @After
    public void tearDown() {
        // Torn down in the reverse order of setUp: the controller first, then the location
        // binding, the service, the proxy settings and the server.
        mController.destroy();
        WrappedLocationManager.getSharedInstance().disconnectFromService(mApp);
        mLocationService.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    /** The phone's GPS reports a fix; then the square's next page is waited for. */
    private void drive(double latitude, double longitude) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5.0f);
        shadowOf(mLocationManager).simulateLocation(fix);
        final View shown = mSquare.getCurrentView();
        // Polls up to 2000 times 10 ms (about 20 s) for the Rolodex to leave the page shown before
        // the fix. The HTTP answer takes real time, so the main looper is idled each round to run
        // what it posted. If the page never changes, the loop just ends and the assertions fail.
        for (int i = 0; i < 2000 && mSquare.getCurrentView() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        // Reads from the current page, so it is only meaningful after drive has moved the Rolodex.
        return ((TextView) mSquare.getCurrentView().findViewById(id)).getText().toString();
    }

    @Test
    public void theSquareShowsTheWeatherAtThePositionFromTheServer() throws Exception {
        // Worked example: 27 - 0.3 x 37.7749 = 15.67, shown rounded as 16; high 18.67 gives 19,
        // low 11.67 gives 12.
        drive(37.7749, -122.4194);

        // 27 - 0.3 x 37.7749 degrees Celsius, high 3 more, low 4 less; the unit the SKU's default
        assertEquals("16\u00B0C 19\u00B0 12\u00B0", text(R.id.temperature) + " " + text(R.id.highTemperature) + " "
                + text(R.id.lowTemperature));
        assertEquals("San Francisco", text(R.id.placeName));
        assertEquals("thunderstorm", text(R.id.description));
    }

    @Test
    public void withTheServerUnreachableTheSquareShowsItsNoDataState() throws Exception {
        drive(37.7749, -122.4194);
        assertEquals("San Francisco", text(R.id.placeName));

        // The next request, 8 s after the answer and on a new fix, finds no server.
        mServer.stop();
        // idleFor moves only Robolectric's clock, not real time; with the server already stopped,
        // the request that follows fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        drive(37.8, -122.4);

        // The failed request leaves the Rolodex on its empty view, whose first child holds the
        // no-data text.
        assertSame(mSquare.getEmptyView(), mSquare.getCurrentView());
        assertEquals(mApp.getString(R.string.ID_WEATHER_NO_DATA),
                ((TextView) ((ViewGroup) mSquare.getCurrentView()).getChildAt(0)).getText().toString());
    }
}
