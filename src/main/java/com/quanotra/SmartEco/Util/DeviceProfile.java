package com.quanotra.SmartEco.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * What the store records about a navigation device: model, serial number, versions, sizes and maps.
 */
public class DeviceProfile {

    public String mModelName;
    public String mModelNumber;
    public String mSerialNumber;
    public String mMapsafePNDToken;
    /** Time of the first GPS fix in milliseconds since 1970, or 0 before one. */
    public long mGPSFirstFix;
    public String mMapVersion;
    public String mIsSmartGPS;
    public String mPhantomAlertVer;
    public String mPhantomAlertPremiumVer;
    public String mSoftwareID;
    public String mDevMapsSize;
    public String mDevFreeSpace;
    public String mSDMapsSize;
    public String mSDFreeSize;
    public List<String> mMaps = new ArrayList<String>();

    /** "name number", as the model is stored. */
    public String getFullModelName() {
        return mModelName + " " + mModelNumber;
    }
}
