package com.melvera.SmartGPS.Squares.Weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvera.host.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The weather square's data for a position, asked of the weather server stand-in as
 * WeatherSquareController asks for it on a new fix (the controller joins the build with the app
 * cycle, as it reads SkuSpecific, and with InteractivityMediator).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpWeatherProviderTest {

    private final List<WeatherData> mUpdates = new ArrayList<WeatherData>();
    private WeatherServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new WeatherServer(new File("stubs/bundles/maps/1/california/mapdata.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    private WeatherData requestWeather(double latitude, double longitude) throws InterruptedException {
        final HttpWeatherProvider provider = new HttpWeatherProvider();
        provider.setListener(new HttpWeatherProvider.HttpWeatherProviderListener() {
            @Override
            public void updateWeather(WeatherData weatherData) {
                mUpdates.add(weatherData);
            }
        });
        provider.requestWeatherData(String.valueOf(latitude), String.valueOf(longitude));
        for (int i = 0; i < 500 && mUpdates.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, mUpdates.size());
        return mUpdates.get(0);
    }

    @Test
    public void thePositionsWeatherComesFromTheServer() throws Exception {
        final WeatherData weather = requestWeather(37.7749, -122.4194);

        // 27 - 0.3 x 37.7749 degrees Celsius; high 3 more, low 4 less
        assertEquals("15.7", weather.getTemperature());
        assertEquals("18.7", weather.getHighTemperature());
        assertEquals("11.7", weather.getLowTemperature());
        assertEquals("San Francisco", weather.getPlaceName());
        assertEquals("thunderstorm", weather.getDescription());
        assertEquals("http://openweathermap.org/img/w/11d.png", weather.getIconUrl());
        assertEquals("16\u00B0C", TemperatureFormatter.format(Double.parseDouble(weather.getTemperature()), "C", true));
    }

    @Test
    public void anUnreachableServerGivesNoWeather() throws Exception {
        mServer.stop();

        assertNull(requestWeather(37.7749, -122.4194));
    }
}
