package com.melvera.host;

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
import android.graphics.PixelFormat;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.ResourceDownload.BundleDownloadActivity;
import com.melvera.SmartGPS.ResourceDownload.BundleDownloadService;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Location.LocationProviderService;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.Util.Logger;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The phone's part, for the start and the tests (a rule: switched on before each, off after):
 * Wi-Fi, mounted storage, GPS, Play billing and the stand-in servers on 127.0.0.1; it creates and
 * runs the services the app starts and binds, and follows the screens the app opens, as Android would.
 */
public class Phone implements TestRule {

    private static final File STUBS = new File("stubs");

    /** The screens the app has opened, in order. */
    public final List<String> screens = new ArrayList<>();
    public final Application application = RuntimeEnvironment.getApplication();
    /** The services the phone has created and not yet destroyed, by class name. */
    private final Map<String, Service> mServices = new HashMap<>();
    /** The map views handed a surface: each has its render thread. */
    private final List<SurfaceView> mSurfaces = new ArrayList<>();
    private ResourcesServer mServer;
    private WeatherServer mWeatherServer;

    @Override
    public Statement apply(final Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                switchOn();
                try {
                    test.evaluate();
                } finally {
                    switchOff();
                }
            }
        };
    }

    private void switchOn() throws Exception {
        // A fresh process: no screen started yet (FlowHandler keeps the time of the last start).
        final Field lastStart = FlowHandler.class.getDeclaredField("mStartTime");
        lastStart.setAccessible(true);
        lastStart.setLong(null, 0);
        // Nor a rolodex update that the map's mediator (a singleton) still waits for: it posted it to an
        // earlier run's main looper, which Robolectric emptied, so it never runs and, while waiting, the
        // mediator times no map frame.
        final Field pending = InteractivityMediator.class.getDeclaredField("mPendingState");
        pending.setAccessible(true);
        final Object state = pending.get(InteractivityMediator.getInstance());
        final Field waiting = state.getClass().getDeclaredField("mWaitingForRolodexUpdate");
        waiting.setAccessible(true);
        synchronized (state) {
            waiting.setBoolean(state, false);
            state.notifyAll();
        }
        // No car, and no listener of an earlier run's screens (the head unit's SDK keeps them).
        for (String name : new String[] {"mConnectionListeners", "mCarDataListeners", "mVehicleDataListeners"}) {
            final Field listeners = MySpinServerSDK.class.getDeclaredField(name);
            listeners.setAccessible(true);
            final Object registered = listeners.get(MySpinServerSDK.sharedInstance());
            if (registered instanceof Map) {
                ((Map<?, ?>) registered).clear();
            } else {
                ((List<?>) registered).clear();
            }
        }
        MySpinServerSDK.sharedInstance().disconnect();
        ResourcesServer.trust(STUBS);
        mServer = new ResourcesServer(STUBS);
        System.setProperty(ServerURLProvider.RESOURCES_SERVER_PROPERTY, mServer.getURL());
        // The weather square names its server's host: the stand-in is reached as the HTTP proxy.
        mWeatherServer = new WeatherServer(new File(STUBS, "bundles/maps/1/california/mapdata.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mWeatherServer.getPort()));
        PlayBilling.install(application);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(application.getExternalFilesDir(null), 1000, 1000, 1000);
        final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Sticky, as on a phone: a receiver that registers for it gets the current state at once.
        application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c0a5e8b2d7964");
        // GPS on in the location settings, which the platform asks its location service for.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(), new Class<?>[] {ILocationManager.class},
                        (proxy, method, args) -> method.getName().equals("isProviderEnabledForUser") ? LocationManager.GPS_PROVIDER.equals(args[0]) : null));
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // FlowHandler.canStartActivity needs the clock past 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Leaves no process state behind: the squares' manager, the servers read, the location service's binding, the engine. */
    private void switchOff() throws Exception {
        ((MainApplication) application).getLocalDataPointManager().destroy();
        final File noServers = File.createTempFile("servers", ".xml");
        Files.write(noServers.toPath(), "<servers/>".getBytes("UTF-8"));
        ServerURLProvider.init(noServers.getPath());
        noServers.delete();
        WrappedLocationManager.getSharedInstance().disconnectFromService(application);
        // As the process ends: the log's handlers go (each MainApplication adds its own).
        final Field logHandlers = Logger.class.getDeclaredField("sHandlers");
        logHandlers.setAccessible(true);
        ((List<?>) logHandlers.get(null)).clear();
        // As the process ends: the screens left open (their squares) no longer listen for fixes.
        final Field locations = WrappedLocationManager.class.getDeclaredField("mSharedManager");
        locations.setAccessible(true);
        locations.set(null, new WrappedLocationManager());
        // As the process ends: the map views go, and their render threads with them.
        for (SurfaceView view : mSurfaces) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        mSurfaces.clear();
        EngineManager.clearEngineManager();
        EngineServiceParameters.registerInstance(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mWeatherServer.stop();
        mServer.stop();
    }

    /**
     * The app swiped away: its process ends (nothing it posted runs any more) and the next start is a
     * fresh process, a new MainApplication, on the same storage. The caller tears its screens down first.
     */
    public void restart() throws Exception {
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        shadowOf(application).clearNextStartedActivities();
        shadowOf(application).clearStartedServices();
        switchOff();
        mServices.clear();
        final MainApplication fresh = new MainApplication();
        for (Field field : MainApplication.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(application, field.get(fresh));
            }
        }
        switchOn();
        application.onCreate();
    }

    /**
     * A test's own call: the licence server last listed this product for the user, ending at the
     * given time (the licence-server stand-in refuses every request, so nothing else licenses one).
     */
    public void license(String product, long expiry) throws Exception {
        final Field products = BaseStoreInstance.class.getDeclaredField("mProducts");
        products.setAccessible(true);
        products.set(((MainApplication) application).getStoreInstance(),
                Collections.singletonMap(product, new StoreProduct(product, null, expiry)));
    }

    /**
     * A test's own calls: a registered user (the account's token) with the navigation licence, as
     * the store writes it into the engine's config (guidance allowed). Gives the engine's guidance.
     */
    public ActiveGuidanceManager allowGuidance() {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(application.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN), "token").commit();
        return allowGuidance(EngineManager.getEngineManager().getEngine());
    }

    /** A test's own call: guidance allowed in an engine's config, as the store writes it from the licence. */
    public static ActiveGuidanceManager allowGuidance(Engine engine) {
        final ActiveGuidanceManager guidance = engine.getActiveGuidanceManager();
        final ActiveGuidanceManager.Config config = guidance.getConfig();
        config.mActiveGuidanceAllowed = true;
        guidance.setConfig(config);
        return guidance;
    }

    /** Taps the launcher icon and follows the screens the app opens until the main map is shown. */
    public ActivityController<MainActivity> launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Starts the app with an intent that another app sends (the phone hands it to MainActivity, as
     * the manifest's filters resolve it) and follows the screens as {@link #launch()} does.
     */
    public ActivityController<MainActivity> launch(Intent intent) throws Exception {
        bindable(BundleDownloadService.class);
        bindable(LocationProviderService.class);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(intent).setClass(application, MainActivity.class)).setup();
        screens.add(MainActivity.class.getSimpleName());
        idle(200);
        final Intent load = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(load);
        main.pause().stop();
        final Activity loaded = follow(load);
        main.restart();
        shadowOf(main.get()).receiveResult(load, shadowOf(loaded).getResultCode(), null);
        main.resume();
        screens.add(MainActivity.class.getSimpleName());
        idle(0);
        surface(main.get().getWindow().getDecorView());
        return main;
    }

    /**
     * Opens the screen an intent names and runs it until it finishes, following each screen it
     * opens in turn and handing it the result. A download is started as the user does.
     */
    private Activity follow(Intent intent) throws Exception {
        final ActivityController<? extends Activity> controller = open(intent);
        final Activity activity = controller.get();
        if (activity instanceof BundleDownloadActivity) {
            runServices();
            idle(0);
            press(activity, activity.getString(R.string.ID_BUNDLE_START_DOWNLOAD));
        }
        // The downloads and the engine load run on threads of their own: up to a minute.
        for (final long end = System.currentTimeMillis() + 60000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            runServices();
            idle(0);
            final Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                controller.pause().stop();
                final Activity child = follow(next);
                controller.restart();
                shadowOf(activity).receiveResult(next, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                controller.resume();
                screens.add(activity.getClass().getSimpleName());
            }
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
        close(controller);
        return activity;
    }

    /** Opens the screen an intent names, as Android does when the app starts it, and shows it. */
    public ActivityController<? extends Activity> open(Intent intent) throws Exception {
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(controller.get().getClass().getSimpleName());
        idle(0);
        surface(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** The screen that a screen opens, opened as Android does, the first stopped beneath it. */
    public ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
        from.pause().stop();
        return open(shadowOf(from.get()).getNextStartedActivity());
    }

    /** Presses a button of the dialog shown last, which shows a text. */
    public static void answer(int which, String text) {
        final Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
        assertEquals(text, button.getText().toString());
        assertTrue(button.performClick());
    }

    /** Android tears a finishing screen down; the services the app stopped meanwhile stop. */
    public void close(ActivityController<? extends Activity> controller) throws Exception {
        controller.pause().stop().destroy();
        runServices();
        idle(0);
        runServices();
    }

    /** Installs the stubs' map data in an engine files folder, as the map download does. */
    public static void installMapData(String engineFilesPath) throws IOException {
        final File mapData = new File(engineFilesPath, Engine.MAP_DATA_FILE);
        mapData.getParentFile().mkdirs();
        Files.copy(new File(STUBS, "bundles/maps/1/california/mapdata.txt").toPath(), mapData.toPath());
    }

    /** A GPS fix at a position, repeated for a few seconds as a receiver gives them. */
    public void drive(double latitude, double longitude) throws Exception {
        drive(latitude, longitude, Float.NaN);
    }

    /** As {@link #drive(double, double)}, the fixes giving a speed in m/s (none for NaN). */
    public void drive(double latitude, double longitude, float speed) throws Exception {
        final LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 30; i++) {
            final Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(5);
            if (!Float.isNaN(speed)) {
                fix.setSpeed(speed);
            }
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            runServices();
            idle(250);
        }
    }

    /** Runs the main looper's due work, then the clock on by the given milliseconds. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The service of a type that the phone runs, or null. */
    public Service service(Class<? extends Service> type) {
        return mServices.get(type.getName());
    }

    /** Creates a service that the app binds, as the phone does for a binding. */
    private void bindable(Class<? extends Service> type) {
        if (mServices.containsKey(type.getName())) {
            return;
        }
        final Service service = Robolectric.buildService(type).create().get();
        mServices.put(type.getName(), service);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, type),
                new ComponentName(application, type), service.onBind(null));
    }

    /** Runs the services started since the last call (each created once) and destroys those stopped. */
    public void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !application.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue; // another app's service (Play billing): it handles the intent itself
            }
            final String name = intent.getComponent().getClassName();
            if (!mServices.containsKey(name)) {
                mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            }
            mServices.get(name).onStartCommand(intent, 0, 1);
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            final Service stopped = intent.getComponent() == null ? null : mServices.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.onDestroy();
            }
        }
        for (Service service : new ArrayList<>(mServices.values())) {
            if (shadowOf(service).isStoppedBySelf()) {
                mServices.values().remove(service);
                service.onDestroy();
            }
        }
    }

    /** The image button under a view (a screen's, a control bar's) that shows an icon. */
    public static View button(View view, int icon) {
        for (View button : view.getTouchables()) {
            if (button instanceof ImageButton && shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId() == icon) {
                return button;
            }
        }
        throw new AssertionError("no button " + icon);
    }

    /** Taps the header of the Settings screen that has a title. */
    public void header(Activity settings, int title) {
        final ListView headers = ((PreferenceActivity) settings).getListView();
        for (int i = 0; i < headers.getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getItemAtPosition(i)).titleRes == title) {
                headers.performItemClick(null, i, 0);
            }
        }
        idle(0);
    }

    /** Taps the view of a screen that shows a text. */
    public static void press(Activity activity, String text) {
        final View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        assertTrue(view.performClick());
    }

    /** A finger's tap on the middle of a view. */
    public static void tap(View view) {
        final long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            final MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The view under a view that shows a text, or null. */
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

    /** The texts that a view and those under it show, joined. */
    public static String texts(View view) {
        final StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(' ');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Hands the map's surface views a surface, as the display does. */
    private void surface(View view) {
        if (view instanceof SurfaceView) {
            mSurfaces.add((SurfaceView) view);
            final SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surface(((ViewGroup) view).getChildAt(i));
        }
    }
}
