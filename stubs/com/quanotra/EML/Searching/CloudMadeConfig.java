package com.quanotra.EML.Searching;

/**
 * Stand-in for the engine's CloudMadeConfig: the settings of the CloudMade services (keys, folders,
 * servers, and which Mapsafe API to use).
 */
public class CloudMadeConfig {

    public String mApiKey;
    public String mDeviceID;
    public String mHybridDir;
    public String mHybridServerType;
    public String mMapsafeDir;
    public String mMapsafeUserId;
    public String mMapsafeServerType;
    public String mMapsafeServer;
    public String mAuthenticationServer;
    public boolean mUseLegacyMapsafeApi;
    public String mCacheSizeMb;
    public String mSmartDataDataLocation;
    public String mDeviceToken;
}
