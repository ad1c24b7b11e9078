package com.quanotra.SmartEco.EngineManager;

import android.content.Context;
import android.util.Xml;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.MapData;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the engine of one run of the EngineService, which drives it: builds the engine from the
 * map data, opens the data store over the CloudMade resources, runs the location listener that
 * feeds the engine, and tells its listeners when the engine is ready (or why it is not), when
 * CloudMade is set up and when the engine shuts down. The EngineService clears the shared manager
 * when it stops; the next {@link #getEngineManager()} makes a new one.
 */
public class EngineManager {

    private static final String LOG_TAG = "EngineManager";

    /** Told, on the thread that ends the start, of the engine or of why there is none. */
    public interface EngineInitListener {
        void onEngineInitComplete(Engine engine);

        void onEngineInitFailed(Engine.Error error);
    }

    public interface CloudMadeInitialisationListener {
        void onCloudMadeValidationStarted();

        void onCloudMadeInitialisationComplete();
    }

    /** Told before the engine goes, while it can still be used. */
    public interface OnShutdownListener {
        void onShutdown();
    }

    /** Told once the engine has gone. */
    public interface OnPostShutdownListener {
        void onPostShutdown();
    }

    private static EngineManager sEngineManager;

    private final List<EngineInitListener> mInitListeners = new ArrayList<EngineInitListener>();
    private final List<CloudMadeInitialisationListener> mCloudMadeInitListeners = new ArrayList<CloudMadeInitialisationListener>();
    private final List<OnShutdownListener> mShutdownListeners = new ArrayList<OnShutdownListener>();
    private final List<OnPostShutdownListener> mPostShutdownListeners = new ArrayList<OnPostShutdownListener>();

    private Engine mEngine;
    private Engine.Error mInitError;
    /** Set once the init listeners have been handed the engine. */
    private boolean mInitComplete;
    private boolean mCloudMadeInitialised;
    private IAppLocaliser mLocaliser;
    private DataStore mDataStore;
    private GPSLocationListener mLocationListener;

    /** The shared manager, made on first use and after each {@link #clearEngineManager()}. */
    public static synchronized EngineManager getEngineManager() {
        if (sEngineManager == null) {
            sEngineManager = new EngineManager();
        }
        return sEngineManager;
    }

    public static synchronized void clearEngineManager() {
        sEngineManager = null;
    }

    /**
     * A listener registered once the engine is ready is handed it at once. A listener already
     * registered is kept once, and not told again.
     */
    public void registerInitListener(EngineInitListener listener) {
        Engine engine;
        synchronized (this) {
            if (mInitListeners.contains(listener)) {
                return;
            }
            mInitListeners.add(listener);
            engine = mInitComplete ? mEngine : null;
        }
        if (engine != null) {
            listener.onEngineInitComplete(engine);
        }
    }

    public synchronized void removeInitListener(EngineInitListener listener) {
        mInitListeners.remove(listener);
    }

    /**
     * Each listener is told once. When CloudMade is set up already, the listener is told at once if
     * notifyIfInitialised is true, and not at all otherwise.
     */
    public void registerCloudMadeInitListener(CloudMadeInitialisationListener listener, boolean notifyIfInitialised) {
        boolean initialised;
        synchronized (this) {
            initialised = mCloudMadeInitialised;
            if (!initialised) {
                mCloudMadeInitListeners.add(listener);
            }
        }
        if (initialised && notifyIfInitialised) {
            listener.onCloudMadeInitialisationComplete();
        }
    }

    public synchronized void registerOnShutdownListener(OnShutdownListener listener) {
        mShutdownListeners.add(listener);
    }

    public synchronized void registerOnPostShutdownListener(OnPostShutdownListener listener) {
        mPostShutdownListeners.add(listener);
    }

    /**
     * Builds the engine from the map data under engineFilesPath. The stand-in engine needs only
     * that path; the map ID and key, debug string, CloudMade config, context and POI type mapping
     * are the native engine's settings.
     *
     * @throws EngineException when the map data cannot be loaded (the init fails with
     *                         {@link Engine.Error#ERROR_MAP_LOAD})
     */
    public void startEngineInit(String engineFilesPath, String mapID, String mapKey, String appDebugString,
                                CloudMadeConfig cloudMadeConfig, Context context, IAppLocaliser localiser,
                                POITypeMapping poiTypeMapping) throws EngineException {
        Engine engine;
        try {
            engine = new Engine(engineFilesPath);
        } catch (IOException e) {
            synchronized (this) {
                mInitError = Engine.Error.ERROR_MAP_LOAD;
            }
            throw new EngineException("Cannot load the map data", e);
        }
        synchronized (this) {
            mEngine = engine;
            mLocaliser = localiser;
        }
    }

    /** The engine, or null before it is built and after it has shut down. */
    public synchronized Engine getEngine() {
        return mEngine;
    }

    public synchronized IAppLocaliser getLocaliser() {
        return mLocaliser;
    }

    /**
     * Opens the data store over the Mapsafe store of the CloudMade resources, waiting until they
     * have been set up.
     */
    public void initDataStore(Context context, DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder)
            throws EngineException {
        Engine engine = getEngine();
        if (engine == null) {
            throw new EngineException("No engine for the data store");
        }
        CloudMadeResources cloudMadeResources =
                SingletonObjectRegistry.getInstance().getObjectWait(CloudMadeResources.class);
        DataStore dataStore = new DataStore(context, cloudMadeResources, engine.getLocationResolver(),
                defaultLocationNameBuilder);
        synchronized (this) {
            mDataStore = dataStore;
        }
    }

    public synchronized DataStore getDataStore() {
        return mDataStore;
    }

    /** Writes the versions and areas of the engine's maps to fileName, as XML; a failure is logged. */
    public void writeOutMapInfo(String fileName) {
        Engine engine = getEngine();
        if (engine == null) {
            Logger.e(LOG_TAG, "No engine, no map info");
            return;
        }
        try {
            OutputStream out = new FileOutputStream(fileName);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "MapInfo");
                for (MapData.MapArea map : engine.getMapData().mMaps) {
                    serializer.startTag(null, "Map");
                    serializer.attribute(null, "version", map.mVersion);
                    serializer.attribute(null, "area", map.mName);
                    serializer.attribute(null, "south", Double.toString(map.mSouthWest.getLatitude()));
                    serializer.attribute(null, "west", Double.toString(map.mSouthWest.getLongitude()));
                    serializer.attribute(null, "north", Double.toString(map.mNorthEast.getLatitude()));
                    serializer.attribute(null, "east", Double.toString(map.mNorthEast.getLongitude()));
                    serializer.endTag(null, "Map");
                }
                serializer.endTag(null, "MapInfo");
                serializer.endDocument();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Cannot write the map info to " + fileName, e);
        }
    }

    /**
     * Starts feeding the engine with the location service's positions (from the last known one
     * on), keeping each GPS fix in lastGPSFixManager.
     */
    public void startLocationListener(LastGPSFixManager lastGPSFixManager) throws EngineException {
        GPSLocationListener listener;
        synchronized (this) {
            if (mEngine == null) {
                throw new EngineException("No engine to feed with locations");
            }
            if (mLocationListener != null) {
                return;
            }
            listener = new GPSLocationListener(mEngine, lastGPSFixManager);
            mLocationListener = listener;
        }
        listener.start();
    }

    public void stopLocationListener() throws EngineException {
        GPSLocationListener listener;
        synchronized (this) {
            if (mEngine == null) {
                throw new EngineException("No engine fed with locations");
            }
            listener = mLocationListener;
            mLocationListener = null;
        }
        if (listener != null) {
            listener.stop();
        }
    }

    /** The listener feeding the engine, or null while none runs. */
    public synchronized GPSLocationListener getLocationListener() {
        return mLocationListener;
    }

    /** Pauses the location updates; pauses nest, each to be matched by a {@link #resumeEngine}. */
    public void pauseEngine(Context context) {
        WrappedLocationManager.getSharedInstance().pause();
    }

    public void resumeEngine(Context context) {
        WrappedLocationManager.getSharedInstance().resume();
    }

    /**
     * Hands the init listeners the engine when it has been built and its data store opened;
     * otherwise tells them why not: {@link Engine.Error#ERROR_USERINTERRUPTED} when the start was
     * interrupted, else the error of the start ({@link Engine.Error#ERROR_UNKNOWN} when it had none).
     */
    public void notifyInitComplete(Context context, boolean interrupted) {
        Engine engine = null;
        Engine.Error error;
        List<EngineInitListener> listeners;
        synchronized (this) {
            if (interrupted) {
                error = Engine.Error.ERROR_USERINTERRUPTED;
            } else if (mEngine != null && mDataStore != null) {
                engine = mEngine;
                error = null;
                mInitComplete = true;
            } else {
                error = (mInitError != null) ? mInitError : Engine.Error.ERROR_UNKNOWN;
            }
            listeners = new ArrayList<EngineInitListener>(mInitListeners);
        }
        for (EngineInitListener listener : listeners) {
            if (engine != null) {
                listener.onEngineInitComplete(engine);
            } else {
                listener.onEngineInitFailed(error);
            }
        }
    }

    public void notifyCloudMadeValidationStarted() {
        List<CloudMadeInitialisationListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<CloudMadeInitialisationListener>(mCloudMadeInitListeners);
        }
        for (CloudMadeInitialisationListener listener : listeners) {
            listener.onCloudMadeValidationStarted();
        }
    }

    public void notifyCloudMadeInitialisationComplete() {
        List<CloudMadeInitialisationListener> listeners;
        synchronized (this) {
            mCloudMadeInitialised = true;
            listeners = new ArrayList<CloudMadeInitialisationListener>(mCloudMadeInitListeners);
            mCloudMadeInitListeners.clear();
        }
        for (CloudMadeInitialisationListener listener : listeners) {
            listener.onCloudMadeInitialisationComplete();
        }
    }

    /**
     * Shuts the engine down: tells the shutdown listeners, lets go of the engine and its data
     * store, then tells the post-shutdown listeners. Each listener is told once.
     */
    public void notifyShutdown() throws EngineException {
        List<OnShutdownListener> shutdownListeners;
        synchronized (this) {
            if (mEngine == null) {
                throw new EngineException("No engine to shut down");
            }
            shutdownListeners = new ArrayList<OnShutdownListener>(mShutdownListeners);
            mShutdownListeners.clear();
        }
        for (OnShutdownListener listener : shutdownListeners) {
            listener.onShutdown();
        }
        List<OnPostShutdownListener> postShutdownListeners;
        synchronized (this) {
            mEngine = null;
            mDataStore = null;
            mLocaliser = null;
            mInitComplete = false;
            postShutdownListeners = new ArrayList<OnPostShutdownListener>(mPostShutdownListeners);
            mPostShutdownListeners.clear();
        }
        for (OnPostShutdownListener listener : postShutdownListeners) {
            listener.onPostShutdown();
        }
    }
}
