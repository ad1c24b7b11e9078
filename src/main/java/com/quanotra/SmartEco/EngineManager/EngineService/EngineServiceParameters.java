package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.Context;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.Arrays;
import java.util.Properties;

/**
 * What the app gives the engine service. The app registers one instance, which the SDK then reads.
 * The debugging and replay settings default to off.
 */
public abstract class EngineServiceParameters {

    private static EngineServiceParameters sInstance;

    private volatile Properties mDebugProperties = new Properties();

    /** The registered instance, or null before one is registered. */
    public static synchronized EngineServiceParameters getInstance() {
        return sInstance;
    }

    public static synchronized void registerInstance(EngineServiceParameters instance) {
        sInstance = instance;
    }

    /** The token for the user's Mapsafe data, or null when the user has none. */
    public abstract MapsafeAccessToken getMapsafeAccessToken();

    public abstract Context getContext();

    /** The folder of the engine's files (its map data under it), or null while storage is unmounted. */
    public abstract String getEngineFilesPath();

    public abstract String getMapID();

    /** The CloudMade services' settings, or null when there are none. */
    public abstract CloudMadeConfig getCloudMadeConfig();

    /** The folder of the CloudMade data. */
    public abstract String getCloudMadeDir();

    /** Whether the CloudMade folder is to be emptied before the engine starts. */
    public boolean clearCloudMadeOnStartup() {
        return false;
    }

    /** Called once the CloudMade folder has been emptied at start. */
    public void notifyCloudMadeCleared() {
    }

    public abstract IAppLocaliser createAppLocaliser();

    public abstract POITypeMapping getPOITypeMapping();

    public abstract Engine.Units getEngineUnits();

    public abstract LastGPSFixManager createLastGPSFixManager();

    public abstract DataStore.IDefaultLocationNameBuilder getDataStoreDefaultNameBuilder();

    public boolean isWeatherMapSupported() {
        return false;
    }

    /** A string for the engine's debugging, or "". */
    public String getAppDebugString() {
        return "";
    }

    /** Whether the flag is one of the words (split at spaces, commas or semicolons) of the app debug string. */
    public boolean isAppDebugFlagSet(String flag) {
        return Arrays.asList(getAppDebugString().split("[\\s,;]+")).contains(flag);
    }

    /** The GPS log to play back in place of the GPS, or null. */
    public String getGPSReplayFile() {
        return null;
    }

    /** The file to record the engine's cache status to, or "". */
    public String getCacheStatusRecordFile() {
        return "";
    }

    /** The file to play the engine's cache status back from, or "" (used when none is recorded). */
    public String getCacheStatusReplayFile() {
        return "";
    }

    /** The debugging settings (debug.xml), replacing those set before. */
    public void setDebugProperties(Properties properties) {
        mDebugProperties = properties;
    }

    public boolean hasDebugProperty(String key) {
        return mDebugProperties.containsKey(key);
    }

    public String getDebugProperty(String key, String defaultValue) {
        return mDebugProperties.getProperty(key, defaultValue);
    }

    /** A debugging switch: "1" or "true" is on, "0" or "false" off, anything else the default. */
    public boolean checkBoolDebugProperty(String key, boolean defaultValue) {
        final String value = getDebugProperty(key, "").trim();
        if (value.equals("1") || value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equals("0") || value.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    /** The CloudMade device token, or null when none can be had. */
    public String fetchCloudMadeDeviceToken() {
        return null;
    }

    /** Whether the Mapsafe data is to be emptied before the engine starts. */
    public boolean clearMapsafeOnStartup() {
        return false;
    }

    /** Called once the Mapsafe data has been emptied at start. */
    public void notifyMapsafeCleared() {
    }

    /** The device's identifier, or null when it has none. */
    public String getDeviceID() {
        return null;
    }

    /** The traffic log to play back in place of live traffic, or null. */
    public String getTrafficReplayFile() {
        return null;
    }

    /** The file to record traffic and GPS to, or null. */
    public String getTrafficRecordFile() {
        return null;
    }

    public Boolean getDisableRDSTMCTrafficFlag() {
        return false;
    }

    public Boolean getDisableIPTrafficFlag() {
        return false;
    }

    /** Called when the active route has been stored, with the time (UTC) it was stored at. */
    public void notifyActiveRoutePersisted(long timeUTC) {
    }
}
