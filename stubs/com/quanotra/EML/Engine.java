package com.quanotra.EML;

import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.CloudMadeSearchFactory;
import com.quanotra.EML.Searching.OffboardFactoryConfig;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchFactoryParams;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.TrafficManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native navigation engine's Engine, in plain Java: built from the map data in
 * the engine files path ({@link #MAP_DATA_FILE} under it), it holds the parts that the app asks
 * it for. Each part gets its getter here, and reads the map data through {@link #getMapData()}.
 */
public class Engine {

    /** Why the engine could not start. */
    public enum Error {
        ERROR_UNKNOWN,
        ERROR_MAP_LOAD,
        ERROR_MAP_SECURITY,
        ERROR_USERINTERRUPTED
    }

    /** The units of the distances and speeds that the engine reports. */
    public enum Units {
        UNITS_METRIC,
        UNITS_IMPERIAL
    }

    /** Where the map data lies under the engine files path (as the map download installs it). */
    public static final String MAP_DATA_FILE = "maps/mapdata.txt";

    private final MapData mMapData;
    private final LocationProvider mLocationProvider = new LocationProvider();
    private final LocationResolver mLocationResolver = new LocationResolver();
    private final CacheLoggingManager mCacheLoggingManager = new CacheLoggingManager();
    private final ActiveGuidanceManager mActiveGuidanceManager = new ActiveGuidanceManager(mLocationProvider);
    private volatile Units mUnits = Units.UNITS_METRIC;
    private final SearchFactory mSearchFactory;
    private final OffboardSearchFactory mOffboardSearchFactory;
    private final CloudMadeSearchFactory mCloudMadeSearchFactory;
    private final List<MapViewport> mMapViewports = new CopyOnWriteArrayList<MapViewport>();
    private final SafetyAlertsManager mSafetyAlertsManager;
    private final NetworkAdministrator mNetworkAdministrator = new NetworkAdministrator();
    private final TrafficManager mTrafficManager = new TrafficManager(mNetworkAdministrator);
    private final GuidanceVoiceManager mGuidanceVoiceManager = new GuidanceVoiceManager();
    private final DynamicGuidance mDynamicGuidance = new DynamicGuidance();

    /** This stand-in's version. */
    private static final String ENGINE_VERSION = "1.0";

    /**
     * @throws IOException when the map data is missing, unreadable or malformed
     */
    public Engine(String engineFilesPath) throws IOException {
        mMapData = MapData.read(new File(engineFilesPath, MAP_DATA_FILE));
        mSearchFactory = new SearchFactory(mMapData);
        mOffboardSearchFactory = new OffboardSearchFactory(mMapData);
        mCloudMadeSearchFactory = new CloudMadeSearchFactory(mMapData);
        mSafetyAlertsManager = new SafetyAlertsManager(mMapData);
        mLocationProvider.mGuidance = mActiveGuidanceManager;
    }

    /** The native engine attaches the calling thread to the JVM here; plain Java needs nothing. */
    public static void checkJNIThreadInit() {
    }

    /** Runs the calling thread at the given priority. */
    public static void setPriorityAndPolicy(ITaskExecutor.Priority priority) {
        android.os.Process.setThreadPriority(priority.mThreadPriority);
    }

    /** Runs the thread with this id at the given priority. */
    public static void setPriorityAndPolicyForTID(int tid, ITaskExecutor.Priority priority) {
        android.os.Process.setThreadPriority(tid, priority.mThreadPriority);
    }

    public MapData getMapData() {
        return mMapData;
    }

    public void setUnits(Units units) {
        mUnits = units;
    }

    public LocationProvider getLocationProvider() {
        return mLocationProvider;
    }

    public LocationResolver getLocationResolver() {
        return mLocationResolver;
    }

    public CacheLoggingManager getCacheLoggingManager() {
        return mCacheLoggingManager;
    }

    public SearchFactory getSearchFactory() {
        return mSearchFactory;
    }

    public OffboardSearchFactory getOffboardSearchFactory() {
        return mOffboardSearchFactory;
    }

    public CloudMadeSearchFactory getCloudMadeSearchFactory() {
        return mCloudMadeSearchFactory;
    }

    /** An engine whose map data holds no maps of its own searches off board. */
    public boolean isOffboard() {
        return mMapData.mMaps.isEmpty();
    }

    public void configureSearchFactory(SearchFactoryParams params) {
        mSearchFactory.configure(params);
    }

    public void configureOffboard(OffboardFactoryConfig config) {
        mOffboardSearchFactory.configure(config);
    }

    public SafetyAlertsManager getSafetyAlertsManager() {
        return mSafetyAlertsManager;
    }

    public NetworkAdministrator getNetworkAdministrator() {
        return mNetworkAdministrator;
    }

    public TrafficManager getTrafficManager() {
        return mTrafficManager;
    }

    public ActiveGuidanceManager getActiveGuidanceManager() {
        return mActiveGuidanceManager;
    }

    /**
     * A director calculating a route through the destinations for each of the preferences; the
     * route of id registeredRoute is the one guidance follows. The listener may be null.
     */
    public RouteDirector createRouteDirector(List<Location> destinations, RouteUserPreferencesVector prefs,
                                             short registeredRoute, IRouteDirectorListener listener) {
        return new RouteDirector(mMapData, mLocationProvider, destinations, prefs, registeredRoute, listener);
    }

    /**
     * A map viewport of the given size, drawn with the theme (the caller keeps its reference to it).
     *
     * @param glesVersion the OpenGL ES version of the surface it is drawn into
     */
    public MapViewport createMapViewport(int glesVersion, int width, int height, Theme theme, float displayDensity,
                                         boolean stackPOIs) {
        MapViewport viewport = new MapViewport(this, width, height, theme);
        mMapViewports.add(viewport);
        return viewport;
    }

    /** The map viewports made and not yet destroyed. */
    public List<MapViewport> getMapViewports() {
        return Collections.unmodifiableList(mMapViewports);
    }

    void removeMapViewport(MapViewport viewport) {
        mMapViewports.remove(viewport);
    }

    public Units getUnits() {
        return mUnits;
    }

    public GuidanceVoiceManager getGuidanceVoiceManager() {
        return mGuidanceVoiceManager;
    }

    public DynamicGuidance getDynamicGuidance() {
        return mDynamicGuidance;
    }

    /** There is no statistics server: the event recorder's settings go to the log. */
    public void initEventRecorder(long maxCacheSize, String appVersion, CloudMadeConfig config) {
        android.util.Log.i("Engine", "Event recorder: cache " + maxCacheSize + ", app version " + appVersion
                + ", device " + config.mDeviceID);
    }

    /** The names of the map data's areas, comma separated. */
    public String getGeographicAreas() {
        StringBuilder areas = new StringBuilder();
        for (MapData.MapArea map : mMapData.mMaps) {
            areas.append(areas.length() == 0 ? "" : ", ").append(map.mName);
        }
        return areas.toString();
    }

    /** The map version code: the versions of the map data's areas, comma separated. */
    public String getMVC() {
        StringBuilder versions = new StringBuilder();
        for (MapData.MapArea map : mMapData.mMaps) {
            versions.append(versions.length() == 0 ? "" : ", ").append(map.mVersion);
        }
        return versions.toString();
    }

    /** The version of the first map area (the base map), or "" without maps. */
    public String getBaseMapVersion() {
        return mMapData.mMaps.isEmpty() ? "" : mMapData.mMaps.get(0).mVersion;
    }

    /** The version of the last map area (the most detailed), or "" without maps. */
    public String getDetailMapVersion() {
        return mMapData.mMaps.isEmpty() ? "" : mMapData.mMaps.get(mMapData.mMaps.size() - 1).mVersion;
    }

    public String getEngineVersion() {
        return ENGINE_VERSION;
    }
}
