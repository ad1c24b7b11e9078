/*
 * Starts the engine from map data in a fresh temporary folder, places the vehicle at Civic Center,
 * and builds a LocalDataPointManager whose search, traffic and near and far safety-alert providers
 * feed two aggregated lists. start() listens to eight lists and keeps, for each one, a copy of the
 * latest list its listener got; list() turns a kept copy into text such as "[TYPE_SPEED_FIXED
 * 482]". Time passes only through runFor, which advances the main looper and then idles the
 * manager's own looper and the main looper in turns, so every update the tests see is due at a
 * known time. Two tests feed the lists further: one into a Rolodex square through the aggregated
 * search adapter, one into a map view whose rendered viewport is read for icons. tearDown takes
 * apart, in order, the map, the traffic updater, the manager, the kept copies and the engine, then
 * unregisters the engine parameters.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.SmartGPS.Settings.SafetyAlertsSetupManager;
import com.melvera.SmartGPS.Squares.AggregatedSearchAdapter;
import com.melvera.SmartGPS.Squares.RolodexFlipController;
import com.melvera.host.Phone;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.IPTrafficProviderFactory;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.EML.Navigation.TrafficProvider;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.LocalDataPoint.AggregateSearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.AggregatedAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.LocalDataPoint.MotorMouthDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SquareStatusAdapter;
import com.quanotra.SmartEco.LocalDataPoint.TrafficDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.YelpDataPointProvider;
import com.quanotra.SmartEco.Traffic.IPTrafficUpdater;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.VehicleLocationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The data point lists around the vehicle, from the engine's map data, with the manager and its
 * providers joined as LocalDataPointManagerFactory joins them, traffic set up as NavigatorService
 * sets it up, and the lists listened to and the squares and the map fed as BaseMapWithSquaresActivity
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataPointsTest {

    /**
     * The vehicle's starting point; every first list is measured from here.
     */
    private static final GeographicCoord CIVIC_CENTER = new GeographicCoord(37.7793, -122.4175);
    /**
     * About 2.8 km from Civic Center, far enough for the search lists to be searched again.
     */
    private static final GeographicCoord FERRY_BUILDING = new GeographicCoord(37.7955, -122.3937);

    /**
     * Holds the installed map data, a fresh folder for each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    private Engine mEngine;
    private LocalDataPointManager mManager;
    private IPTrafficUpdater mTrafficUpdater;
    private ViewportView mMapView;
    /**
     * Starts with no permits; the render listener adds one per drawn frame, and icons() waits on
     * them.
     */
    private final Semaphore mFrames = new Semaphore(0);
    /** Each list as its listener last got it. */
    private final Map<ListType, LocalDataPointList> mLists = new EnumMap<ListType, LocalDataPointList>(ListType.class);

    @Before
    public void setUp() throws Exception {
        // The map data has to be in the folder before the engine is initialised from it.
        Phone.installMapData(mFolder.getRoot().getPath());
        // The POI types file goes to the app's external files directory, the path each
        // POITypeManager here is given.
        Files.copy(new File("stubs/bundles/resources/1/poitypes.txt").toPath(),
                new File(mApp.getExternalFilesDir(null), POITypeManager.POI_TYPES_FILE).toPath());
        EngineManager.getEngineManager().startEngineInit(mFolder.getRoot().getPath(), null, null, null, null, null,
                null, null);
        mEngine = EngineManager.getEngineManager().getEngine();
        // As NavigatorService sets the engine up once it is ready.
        new SafetyAlertsSetupManager(mApp, mEngine);
        // The vehicle is placed before any list is made, so the first searches are centred on
        // Civic Center.
        drive(CIVIC_CENTER);
    }

    @After
    public void tearDown() throws Exception {
        // Only showMap sets mMapView, so the view and the location listener are taken down only in
        // the map test.
        if (mMapView != null) {
            ((ViewGroup) mMapView.getParent()).removeView(mMapView);
            EngineManager.getEngineManager().stopLocationListener();
        }
        if (mTrafficUpdater != null) {
            mTrafficUpdater.destroy();
        }
        if (mManager != null) {
            mManager.destroy();
        }
        // Releases the copies made in the listeners; the lists that were passed to the listeners
        // are not kept here.
        for (LocalDataPointList list : mLists.values()) {
            list.release();
        }
        EngineManager.clearEngineManager();
        // The map test registers parameters for the whole process; clearing them keeps that
        // registration out of the next test.
        EngineServiceParameters.registerInstance(null);
    }

    private void drive(GeographicCoord position) {
        GPSLocation vehicle = new GPSLocation(position, 0, -1);
        mEngine.getLocationProvider().setGPSLocation(vehicle);
        // The provider has been given the location before the test releases its own reference.
        vehicle.release();
    }

    /** The manager as LocalDataPointManagerFactory.create makes it. */
    private LocalDataPointManager create(SafetyAlertTypeFilter safetyAlertFilter) {
        // Reads the same shared preferences the tests edit, so turning off a POI type such as
        // parking takes effect at the providers' next update.
        DataPointVisibilityProvider visibility = new PoiVisibilityProvider(mPrefs,
                new POITypeManager(mApp.getExternalFilesDir(null).toString()));
        GasSquareGasSettingsProvider gasSettings = new GasSquareGasSettingsProvider(mApp);
        DoughnutSearchParameters doughnut = new DoughnutSearchParameters(0.0f, 1000.0f, 18.000f, 6000.0f, 16000.0f,
                220.0f, 30.0f, 360.0f, 11.34317f, 100.0f, 1000.0f, 27.96f, 0.0f, 0.0f, 0.0f);
        LocalDataPointManager ldpm = new LocalDataPointManager(mEngine, mApp);
        SearchDataPointProvider yelp = new YelpDataPointProvider(mEngine, doughnut, visibility);
        SearchDataPointProvider gas = new GasDataPointProvider(mEngine, doughnut, gasSettings, false);
        SearchDataPointProvider motorMouth = new MotorMouthDataPointProvider(mEngine, doughnut, gasSettings, false, false);
        yelp.setMinimizeDataUsage(true);
        gas.setMinimizeDataUsage(true);
        motorMouth.setMinimizeDataUsage(true);
        // TRAFFIC and SAFETYALERTCLOSE feed AGGREGATEDALERT, while SAFETYALERTFAR feeds no
        // aggregated list: the aggregated alerts show the close camera and traffic, never the far
        // red light.
        ldpm.addProvider(ListType.TRAFFIC, ListType.AGGREGATEDALERT, null, 5.0f, new TrafficDataPointProvider(mEngine, null));
        ldpm.addProvider(ListType.SAFETYALERTCLOSE, ListType.AGGREGATEDALERT, ListType.SAFETYALERTFAR, 2.0f,
                new SafetyAlertDataPointProvider(mEngine, null, false, safetyAlertFilter));
        ldpm.addProvider(ListType.SAFETYALERTFAR, null, null, 0.0f,
                new SafetyAlertDataPointProvider(mEngine, null, true, safetyAlertFilter));
        // The three search lists feed AGGREGATEDSEARCH, so a place listed by several providers
        // appears once per provider there, as the station does three times at 1071 m.
        ldpm.addProvider(ListType.YELP, ListType.AGGREGATEDSEARCH, null, 2.0f, yelp);
        ldpm.addProvider(ListType.GAS_PRICES, ListType.AGGREGATEDSEARCH, null, 2.0f, gas);
        ldpm.addProvider(ListType.MOTORMOUTH, ListType.AGGREGATEDSEARCH, null, 2.0f, motorMouth);
        // The aggregated providers take the manager itself and build their lists from its other
        // lists.
        ldpm.addProvider(ListType.AGGREGATEDALERT, null, null, 0.0f, new AggregatedAlertDataPointProvider(ldpm));
        ldpm.addProvider(ListType.AGGREGATEDSEARCH, null, null, 0.0f, new AggregateSearchDataPointProvider(mEngine, ldpm));
        // The allowed networks come from the square-updates setting, with all networks as the
        // default, and apply only to the lists in the set. The safety-alert and traffic lists are
        // not in it, which is why the close camera is listed with Wi-Fi only while on mobile data.
        ldpm.setAllowedNetworks(AllowedNetworksUtils.getAllowedNetworks(mApp, mPrefs.getString(
                mApp.getString(R.string.PREF_KEY_SQUAREUPDATES), mApp.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))),
                EnumSet.of(ListType.YELP, ListType.MENUMANIA, ListType.GAS_PRICES, ListType.MOTORMOUTH));
        return ldpm;
    }

    /** The squares' lists listened to, and the first updates asked for, as the map screen does. */
    private void start(SafetyAlertTypeFilter safetyAlertFilter) {
        // Assigned before the listeners are added, so tearDown destroys the manager even if a
        // later step fails.
        mManager = create(safetyAlertFilter);
        for (final ListType type : EnumSet.of(ListType.TRAFFIC, ListType.SAFETYALERTCLOSE, ListType.SAFETYALERTFAR,
                ListType.YELP, ListType.GAS_PRICES, ListType.MOTORMOUTH, ListType.AGGREGATEDALERT,
                ListType.AGGREGATEDSEARCH)) {
            // One listener per type; each captures its type, so every list is stored under its own
            // key.
            mManager.addListener(new LocalDataPointManager.LocalDataPointListener() {
                @Override
                public void onChanged(LocalDataPointList newData) {
                    // The same lock guards the readers in list(), so a list is never read while
                    // its copy is being replaced.
                    synchronized (mLists) {
                        // The incoming list is copied because the copy is what is kept; the copy
                        // it replaces is released here and no longer held.
                        LocalDataPointList old = mLists.put(type, new LocalDataPointList(newData));
                        if (old != null) {
                            old.release();
                        }
                    }
                }

                @Override
                public void onDistancesUpdated(LocalDataPointList newData) {
                    // A distance-only update is kept exactly like a new list, so list() always
                    // shows the latest distances.
                    onChanged(newData);
                }
            }, type);
        }
        // Marks the hybrid data as ready, then runs what is due at once so each listener gets its
        // first list before start returns.
        mManager.hybridDataInitialized();
        runFor(Duration.ZERO);
    }

    /** The traffic service set up as NavigatorService does, on mobile data, and the traffic list asked to update. */
    private void startTraffic() {
        TrafficManager trafficManager = mEngine.getTrafficManager();
        IPTrafficProviderFactory factory = new IPTrafficProviderFactory(mEngine, "com.melvera.SmartGPS", "1.0");
        TrafficProvider provider = factory.getTrafficProvider();
        provider.setProperty("provider", mApp.getString(R.string.TRAFFIC_PROVIDER_TABLE));
        trafficManager.addProvider(provider);
        factory.release();
        provider.release();
        // Mobile data is one of the allowed types, and it is the network marked active below.
        trafficManager.setAllowedNetworkTypes(Arrays.asList(NetworkMetric.NetworkType.NETWORK_MOBILE,
                NetworkMetric.NetworkType.NETWORK_WIFI));
        trafficManager.setEnabled(true);
        mEngine.getNetworkAdministrator().setActive(NetworkMetric.NetworkType.NETWORK_MOBILE, true, "", "");
        // Kept in a field so tearDown can destroy it.
        mTrafficUpdater = new IPTrafficUpdater(mApp, trafficManager, mEngine.getLocationProvider());
        // Asks for a traffic update at once; even so, the events only reach the traffic list at
        // its next scheduled update, 5 s later in the alert test.
        mManager.forceUpdateTraffic();
    }

    /** Lets the time pass, and the manager's thread and the main thread run what is due. */
    private void runFor(Duration duration) {
        // Moves the main looper's clock forward first, then gives the manager's thread and the
        // main thread three turns each, so work passed back and forth between them a few times
        // settles before the test reads the lists.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (int i = 0; i < 3; i++) {
            shadowOf(mManager.getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list's points: name (provider, and fuel price) or alert, and distance. */
    private String list(ListType type) {
        List<String> points = new ArrayList<String>();
        synchronized (mLists) {
            // The type must have been delivered to its listener at least once, otherwise list is
            // null here.
            LocalDataPointList list = mLists.get(type);
            for (LocalDataPoint point : list) {
                if (point instanceof SearchDataPoint) {
                    SearchDataPoint place = (SearchDataPoint) point;
                    // Only GASBUDDY points carry a fuel type and price; they show as, for example,
                    // "Market Street Fuel (Gas prices Regular 4.59) 1071".
                    String price = (place.getDataPointType() != LocalDataPointManager.PointType.GASBUDDY) ? ""
                            : " " + place.getValueForKey("fuel_type") + " " + place.getValueForKey("fuel_price");
                    points.add(place.getName() + " (" + place.getProviderName() + price + ") " + place.getDistance());
                } else {
                    // Every point that is not a search point is taken as an alert: a safety alert
                    // shows its type, otherwise the traffic event's description is shown.
                    AlertDataPoint alert = (AlertDataPoint) point;
                    points.add((alert.getSafetyAlert() != null ? alert.getSafetyAlert().mType.toString()
                            : alert.getTrafficEvent().mDescription) + " " + alert.getDistance());
                }
            }
            // A list flagged with an error keeps its points and gets the prefix, for example
            // "error []".
            return (list.hasError() ? "error " : "") + points;
        }
    }

    @Test
    public void theSearchListsHoldThePlacesInTheDoughnutAndAreSearchedAgainOnlyOnceTheVehicleHasMovedFar() {
        start(new AlertsFilter(mPrefs, mApp));

        // SFO, 18 km away, lies beyond the doughnut's 6 km; Yelp lists the places with a rating.
        assertEquals("[Civic Center Garage (Yelp) 0, Market Street Fuel (Yelp) 1071, Mission Diner (Yelp) 2166,"
                + " Ferry Building Cafe (Yelp) 2762]", list(ListType.YELP));
        // Only the station carries fuel data, so both fuel lists hold it alone.
        assertEquals("[Market Street Fuel (Gas prices Regular 4.59) 1071]", list(ListType.GAS_PRICES));
        assertEquals("[Market Street Fuel (MotorMouth Regular 4.59) 1071]", list(ListType.MOTORMOUTH));
        // The aggregated list merges the three search lists by distance, with the station's three
        // entries at 1071 m side by side.
        assertEquals("[Civic Center Garage (Yelp) 0, Market Street Fuel (Gas prices Regular 4.59) 1071,"
                + " Market Street Fuel (Yelp) 1071, Market Street Fuel (MotorMouth Regular 4.59) 1071,"
                + " Mission Diner (Yelp) 2166, Ferry Building Cafe (Yelp) 2762]", list(ListType.AGGREGATEDSEARCH));

        // Parking places turned off, and 300 m driven: saving data, the lists only take the new
        // distances, at their next update.
        mPrefs.edit().putBoolean("POIVisibility.POIIconType_PARKING", false).commit();
        // 0.0027 degrees of latitude north of Civic Center is about 300 m, the garage's distance
        // two seconds later.
        drive(new GeographicCoord(37.7820, -122.4175));
        runFor(Duration.ofMillis(1000));
        // One second on, the parking change and the new position have not reached the list yet.
        assertEquals("Civic Center Garage (Yelp) 0", first(ListType.YELP));
        runFor(Duration.ofMillis(1000));
        // The next update, with data saving on, takes only the new distance: the garage stays
        // although parking places are now hidden.
        assertEquals("Civic Center Garage (Yelp) 300", first(ListType.YELP));

        // 2.8 km on, they are searched again.
        drive(FERRY_BUILDING);
        runFor(Duration.ofMillis(2000));
        // From the Ferry Building the list is searched again, and the hidden garage is left out.
        assertEquals("[Ferry Building Cafe (Yelp) 0, Market Street Fuel (Yelp) 3801, Mission Diner (Yelp) 4367]",
                list(ListType.YELP));
        assertEquals("[Market Street Fuel (Gas prices Regular 4.59) 3801]", list(ListType.GAS_PRICES));
    }

    @Test
    public void theSearchListsAreUpdatedOnlyOnTheNetworksTheSettingsAllow() {
        // Wi-Fi only is set before start(), because create() reads the setting when it builds the
        // manager.
        mPrefs.edit().putString(mApp.getString(R.string.PREF_KEY_SQUAREUPDATES),
                mApp.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY)).commit();
        start(new AlertsFilter(mPrefs, mApp));

        // On mobile data, the search lists are in error; the safety alerts need no network.
        assertEquals("error []", list(ListType.YELP));
        // The safety alerts are listed even though no allowed network is up.
        assertEquals("[TYPE_SPEED_FIXED 482]", list(ListType.SAFETYALERTCLOSE));

        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is made the active network, and the broadcast that follows tells the app the
        // connection changed.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(Duration.ZERO);
        assertEquals("[Market Street Fuel (Gas prices Regular 4.59) 1071]", list(ListType.GAS_PRICES));
        // With Wi-Fi the place list fills again, back to its four places.
        assertEquals(4, mLists.get(ListType.YELP).size());
    }

    @Test
    public void safetyAlertsNearAndFarAndTrafficFillTheAlertListsOnTheirSchedules() {
        start(new AlertsFilter(mPrefs, mApp));
        assertEquals("[TYPE_SPEED_FIXED 482]", list(ListType.SAFETYALERTCLOSE));
        assertEquals("[TYPE_RED_LIGHT 1024]", list(ListType.SAFETYALERTFAR));
        assertEquals("[]", list(ListType.TRAFFIC));

        startTraffic();

        // The traffic list takes the events at its next update, 5 s on.
        runFor(Duration.ofMillis(4000));
        assertEquals("[]", list(ListType.TRAFFIC));
        runFor(Duration.ofMillis(1000));
        assertEquals("[Slow traffic on Market St 516]", list(ListType.TRAFFIC));
        assertEquals("[TYPE_SPEED_FIXED 482, Slow traffic on Market St 516]", list(ListType.AGGREGATEDALERT));

        // An announced alert stays announced as the vehicle nears it; a type turned off goes.
        AlertDataPoint camera = (AlertDataPoint) mLists.get(ListType.SAFETYALERTCLOSE).get(0);
        // Marked as announced, so the test can check that the mark is carried into the next list.
        camera.setAudioNotificationStatus(AlertDataPoint.NotificationType.NOTIFIED);
        // Moving closer takes the camera from 482 m to 224 m.
        drive(new GeographicCoord(37.7770, -122.4180));
        runFor(Duration.ofMillis(2000));
        assertEquals("[TYPE_SPEED_FIXED 224]", list(ListType.SAFETYALERTCLOSE));
        assertEquals(AlertDataPoint.NotificationType.NOTIFIED,
                ((AlertDataPoint) mLists.get(ListType.SAFETYALERTCLOSE).get(0)).getAudioNotificationStatus());
        mPrefs.edit().putBoolean("TYPE_SPEED_FIXED", false).commit();
        // The next update drops the camera now that its type is turned off. The far red light
        // stays, now at 1208 m instead of 1024 m, as the vehicle moved away from it.
        runFor(Duration.ofMillis(2000));
        assertEquals("[]", list(ListType.SAFETYALERTCLOSE));
        assertEquals("[TYPE_RED_LIGHT 1208]", list(ListType.SAFETYALERTFAR));
    }

    @Test
    public void theAggregatedSearchSquareShowsEachPlaceInItsProvidersLayoutAndFlipsOnItsTimer() {
        start(new AlertsFilter(mPrefs, mApp));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rolodex square = new Rolodex(activity, Robolectric.buildAttributeSet().setStyleAttribute("@style/square").build());
        activity.setContentView(square);

        // As BaseMapWithSquaresActivity.createSearchDataProvider and setupSquare make the square.
        Map<SearchDataPointAdapter.FieldName, Integer> fields = new HashMap<SearchDataPointAdapter.FieldName, Integer>();
        fields.put(SearchDataPointAdapter.FieldName.FIELD_TITLE, R.id.square_bottom_text);
        fields.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
        fields.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);
        fields.put(SearchDataPointAdapter.FieldName.FIELD_DEAL, R.id.search_result_deal);
        fields.put(SearchDataPointAdapter.FieldName.FIELD_IMAGE, R.id.search_result_photo);
        fields.put(SearchDataPointAdapter.FieldName.FIELD_PRICE, R.id.gas_square_price);
        fields.put(SearchDataPointAdapter.FieldName.FIELD_BRAND, R.id.square_bottom_text);
        SearchDataPointAdapter adapter = new AggregatedSearchAdapter(activity,
                new ResourceProvider(new POITypeManager(mApp.getExternalFilesDir(null).toString()), mApp),
                R.layout.square_yelp, fields, R.string.PREF_KEY_SQUAREUPDATES, R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE,
                ListType.AGGREGATEDSEARCH, new SquareStatusAdapter.EmptyViewResources(R.layout.square_empty,
                        R.id.square_top_image, R.id.square_top_background, R.id.square_bottom_image, R.id.square_bottom_text));
        adapter.setEmptyView(R.drawable.adp_navigationactivity_yelpdefault_logo,
                R.drawable.adp_navigationactivity_rolodexyelp_bkgr, R.drawable.adp_navigationactivity_squarenodata_icon,
                0, 0, R.string.ID_ALERTS_NO_SERVICE, R.string.ID_ALERTS_NO_DATA);
        // The square takes the adapter's empty view, which is shown until the adapter has points.
        square.setEmptyView(adapter.getEmptyView());
        square.setAdapter(adapter);
        RolodexFlipController flipper = new RolodexFlipController(square);
        // Flipping is turned on so the square's timer moves on to the next page, as it does 8 s
        // later.
        flipper.enableFlipping(true);

        // A list flagged with an error and holding no points makes the empty view show the
        // no-connection text.
        LocalDataPointList error = new LocalDataPointList();
        error.setError(true);
        adapter.setList(error);
        assertEquals("No connection", text(adapter.getEmptyView(), R.id.square_bottom_text));
        adapter.setList(mLists.get(ListType.AGGREGATEDSEARCH));
        // A new list rolls the square on (BaseMapWithSquaresActivity's LDPUpdateAction): from the
        // empty page to the nearest place.
        square.roll(true);
        assertEquals(0, square.getFirstVisiblePosition());
        square.flip(0);

        // The garage in Yelp's layout, its POI icon for a photo; 8 s on, the filling station's
        // price in the fuel layout.
        View page = square.getCurrentView();
        assertEquals("Civic Center Garage 0 m", text(page, R.id.square_bottom_text) + " "
                + text(page, R.id.distance_value) + " " + text(page, R.id.distance_units));
        // The garage has no photo, so the image view shows the POI icon background resource.
        assertEquals(R.drawable.adp_locationiconprovider_poi_bkgr,
                shadowOf(((ImageView) page.findViewById(R.id.search_result_photo)).getDrawable())
                        .getCreatedFromResId());
        // Eight seconds on the main looper let the flipper's timer move the square to the station,
        // drawn in the fuel layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        page = square.getCurrentView();
        assertEquals(0xFFFFF3E0, ((ColorDrawable) page.getBackground()).getColor());
        // The station's 1071 m is shown rounded as 1.1 km.
        assertEquals("Market Street Fuel 4.59 1.1 km", text(page, R.id.square_bottom_text) + " "
                + text(page, R.id.gas_square_price) + " " + text(page, R.id.distance_value) + " "
                + text(page, R.id.distance_units));
        // Stops the flipper so its timer does not run on after the test.
        flipper.destroy();
    }

    /**
     * The map as MapFragment sets it up on a 320x240 surface, its icons given by the lists of the
     * squares shown (and the aggregated alerts) as BaseMapWithSquaresActivity's
     * DataPointListTypeUpdateManager gives them.
     */
    private void showMap(ListType... listTypes) throws Exception {
        EngineServiceParameters params = new MainEngineServiceParams((MainApplication) mApp);
        // Registered before the location listener is started from these parameters.
        EngineServiceParameters.registerInstance(params);
        EngineManager.getEngineManager().startLocationListener(params.createLastGPSFixManager());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mMapView = new ViewportView(activity);
        // Resuming the scheduler asks for one more frame; pausing needs nothing here.
        mMapView.setup(new ViewportView.FrameScheduler() {
            @Override
            public void pause() {
            }

            @Override
            public void resume() {
                mMapView.requestRender();
            }
        }, null, new ViewportViewRenderer.RenderEventListener() {
            @Override
            public void onRenderThreadStarted() {
            }

            @Override
            public void onFrameDrawCompleted() {
                // Adds one permit per drawn frame, which icons() waits on.
                mFrames.release();
            }

            @Override
            public void onRenderThreadStopped() {
            }
        });
        MapController map = new MapController(activity, null, null, null, "vespucci", 1.0f, null, true, null, null,
                false, mFolder.getRoot().getPath() + "/resources/Jupiter/ColourSchemes/", null);
        mMapView.setClient(map, null);
        POITypeManager poiTypeManager = new POITypeManager(mApp.getExternalFilesDir(null).toString());
        map.setEngine(mEngine);
        map.setVehicleLocationProvider(new VehicleLocationProvider(mEngine.getLocationProvider(),
                EngineManager.getEngineManager().getLocationListener()));
        map.setPOIIconVisibilityProvider(new PoiVisibilityProvider(mPrefs, poiTypeManager));
        activity.setContentView(mMapView);
        SurfaceHolder holder = mMapView.getHolder();
        // The fake surface's callbacks are called by hand, created and then sized to 320x240 RGBA,
        // so the renderer has a surface to draw on.
        for (SurfaceHolder.Callback callback : shadowOf(mMapView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        // One icon provider is added per list type given, so only those lists put icons on the
        // map.
        for (ListType listType : listTypes) {
            mManager.addListener(new MapViewIconProvider(map, new PoiMapVisibilityProvider(mPrefs, poiTypeManager)),
                    listType);
        }
    }

    /** The icons on the map's viewport at its next frame, sorted: type at latitude, longitude. */
    private String icons() throws InterruptedException {
        // Runs what is due first, so list changes reach the icon providers before the frames are
        // drawn.
        runFor(Duration.ZERO);
        // Two frames are drawn. Permits are drained before each request, so an older frame's
        // permit is not counted, and each wait fails the test after 5 s without a frame.
        for (int i = 0; i < 2; i++) {
            mFrames.drainPermits();
            mMapView.requestRender();
            assertTrue(mFrames.tryAcquire(5, TimeUnit.SECONDS));
        }
        List<String> icons = new ArrayList<String>();
        for (MapViewport.Icon icon : mEngine.getMapViewports().get(0).getIcons().values()) {
            icons.add(icon.mType + " at " + icon.mPosition.getLatitude() + ", " + icon.mPosition.getLongitude());
        }
        // Sorted, so the text does not depend on the order in which the viewport holds its icons.
        Collections.sort(icons);
        return icons.toString();
    }

    @Test
    public void theMapShowsTheIconsOfThePlacesAlertsAndTrafficListedAndDropsThemWhenThePlacesShownChange()
            throws Exception {
        // The settings' defaults, as SettingsActivity.setupDefaultPreferences sets them: places shown on the map.
        PreferenceManager.setDefaultValues(mApp, R.xml.preferences_content, true);
        start(new AlertsFilter(mPrefs, mApp));
        startTraffic();
        // Five seconds let the traffic events reach the lists before the map starts listening.
        runFor(Duration.ofMillis(5000));
        showMap(ListType.AGGREGATEDSEARCH, ListType.AGGREGATEDALERT);
        // The station appears three times, once for each provider's entry in the aggregated search
        // list.
        String fuel = "POIIconType_PETROL_STATION at 37.7712, -122.4241, ";
        assertEquals("[EVENT_TYPE_MAJOR at 37.7749, -122.4194, POIIconType_COFFEE_SHOP at 37.7955, -122.3937, "
                + "POIIconType_PARKING at 37.7793, -122.4175, " + fuel + fuel + fuel
                + "POIIconType_RESTAURANT at 37.7599, -122.4148, TYPE_SPEED_FIXED at 37.775, -122.4183]", icons());

        // Parking places turned off: the icons go, and come back without the garage as the lists
        // next change, 300 m on (the red light now near too).
        mPrefs.edit().putBoolean("POIVisibility.POIIconType_PARKING", false).commit();
        // Hiding parking clears the map's icons at once, and they stay gone until the lists next
        // change.
        assertEquals("[]", icons());
        drive(new GeographicCoord(37.7820, -122.4175));
        runFor(Duration.ofMillis(2000));
        // 300 m on, the garage is gone and the red light is listed too, now close enough to be in
        // the aggregated alerts.
        assertEquals("[EVENT_TYPE_MAJOR at 37.7749, -122.4194, POIIconType_COFFEE_SHOP at 37.7955, -122.3937, "
                + fuel + fuel + fuel + "POIIconType_RESTAURANT at 37.7599, -122.4148, "
                + "TYPE_RED_LIGHT at 37.784, -122.4075, TYPE_SPEED_FIXED at 37.775, -122.4183]", icons());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text between "[" and the first comma, the nearest point. A list with a single
     * point has no comma, so indexOf gives -1 and substring throws; it is called only on the place
     * list, which has several points.
     */
    private String first(ListType type) {
        String points = list(type);
        return points.substring(1, points.indexOf(','));
    }
}
