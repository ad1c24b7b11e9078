package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.melvera.SmartGPS.ResourceDownload.BundleDownloadActivity;
import com.melvera.SmartGPS.ResourceDownload.BundleDownloadService;
import com.melvera.host.ResourcesServer;
import com.melvera.host.WeatherServer;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineService;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The program started as the manifest starts it (MainApplication, the launcher), on a phone with
 * Wi-Fi, storage and Play billing, with the resources server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final File STUBS = new File("stubs");

    private ResourcesServer mServer;
    private WeatherServer mWeatherServer;
    private Application mApplication;
    /** The services the phone has created, by class name. */
    private final Map<String, Service> mServices = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // A fresh process: no engine or engine parameters left by other tests.
        EngineManager.clearEngineManager();
        EngineServiceParameters.registerInstance(null);
        ResourcesServer.trust(STUBS);
        mServer = new ResourcesServer(STUBS);
        System.setProperty(ServerURLProvider.RESOURCES_SERVER_PROPERTY, mServer.getURL());
        // The weather square names its server's host: the stand-in is reached as the HTTP proxy.
        mWeatherServer = new WeatherServer(new File(STUBS, "bundles/maps/1/california/mapdata.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mWeatherServer.getPort()));
        mApplication = RuntimeEnvironment.getApplication();
        PlayBilling.install(mApplication);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(mApplication.getExternalFilesDir(null), 1000, 1000, 1000);
        shadowOf((ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // FlowHandler.canStartActivity needs the clock past 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() throws Exception {
        // Leaves no process state for other tests: the squares' manager, the servers read, the
        // location service's binding, the engine.
        ((MainApplication) mApplication).getLocalDataPointManager().destroy();
        final File noServers = File.createTempFile("servers", ".xml");
        Files.write(noServers.toPath(), "<servers/>".getBytes("UTF-8"));
        ServerURLProvider.init(noServers.getPath());
        noServers.delete();
        WrappedLocationManager.getSharedInstance().disconnectFromService(mApplication);
        EngineManager.clearEngineManager();
        EngineServiceParameters.registerInstance(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mWeatherServer.stop();
        mServer.stop();
    }

    @Test
    public void theFirstStartDownloadsTheBundlesLoadsTheEngineAndShowsTheMapWithThePlacesNearby() throws Exception {
        assertTrue(mApplication instanceof MainApplication);
        final ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mainController.get();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        final Intent loadIntent = started(main, EngineLoadActivity.class);
        mainController.pause().stop();

        // No servers.xml yet: the first-run download.
        final EngineLoadActivity load = Robolectric.buildActivity(EngineLoadActivity.class, loadIntent).setup().get();
        final Intent downloadIntent = started(load, BundleDownloadActivity.class);
        bindable(BundleDownloadService.class);
        bindable(LocationProviderService.class);
        final BundleDownloadActivity download = Robolectric.buildActivity(BundleDownloadActivity.class, downloadIntent).setup().get();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        find(download.getWindow().getDecorView(), download.getString(R.string.ID_BUNDLE_START_DOWNLOAD)).performClick();
        runUntilFinishing(download);
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        final File filesDir = mApplication.getExternalFilesDir(null);
        assertTrue(new File(filesDir, "servers.xml").isFile());
        assertTrue(new File(filesDir, "poitypes.txt").isFile());
        assertTrue(new File(filesDir, "maps/mapdata.txt").isFile());

        // Then the engine load: NavigatorService, EngineService and the store.
        shadowOf(load).receiveResult(downloadIntent, Activity.RESULT_OK, null);
        runUntilFinishing(load);
        assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
        assertTrue(mServices.containsKey(NavigatorService.class.getName()));
        assertTrue(mServices.containsKey(EngineService.class.getName()));

        // The main map: the engine, no loading view, the control bar and the squares.
        mainController.restart();
        shadowOf(main).receiveResult(loadIntent, Activity.RESULT_OK, null);
        mainController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getEngine());
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.handle).getVisibility());
        for (int id : new int[] {R.id.rolodex_yelp, R.id.rolodex_weather, R.id.rolodex_traffic, R.id.rolodex_gas}) {
            assertTrue(main.findViewById(id).isShown());
        }

        // A GPS fix near the map data's places: the position reaches the engine, and the squares
        // (set up once the country of the position is known) list what is near it.
        final LocationManager locations = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 30; i++) {
            final Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(37.7749);
            fix.setLongitude(-122.4194);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        }
        final GeographicCoord position = main.getEngine().getLocationProvider().getLocation().getPosition();
        assertEquals(37.7749, position.getLatitude(), 1e-4);
        assertEquals(-122.4194, position.getLongitude(), 1e-4);
        final Rolodex places = main.findViewById(R.id.rolodex_yelp);
        assertTrue(places.getAdapter().getCount() > 0);
        assertNotNull(places.getCurrentView());
        assertTrue(((Rolodex) main.findViewById(R.id.rolodex_traffic)).getAdapter().getCount() > 0);
    }

    private static Intent started(Activity activity, Class<? extends Activity> type) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper, the services started and the background work until the activity finishes. */
    private void runUntilFinishing(Activity activity) throws Exception {
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
    }

    /** Creates a service that the app binds, as the phone does for a binding. */
    private void bindable(Class<? extends Service> type) {
        final Service service = Robolectric.buildService(type).create().get();
        mServices.put(type.getName(), service);
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApplication, type),
                new ComponentName(mApplication, type), service.onBind(null));
    }

    /** Runs the services started since the last call, as the phone does (each created once). */
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (!mServices.containsKey(name)) {
                mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            }
            mServices.get(name).onStartCommand(intent, 0, 1);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
