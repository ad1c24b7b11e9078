package com.quanotra.EML.Searching;

/**
 * Stand-in for the native navigation engine's OffboardFactoryConfig: the request formats of the
 * geocoding server that the off-board search factory asks.
 */
public class OffboardFactoryConfig {

    public String mKeywordRequestFormat;
    public String mPoiCategoryRequestFormat;
    public String mReverseGeocodeRequestFormat;
    public String mBatchReverseGeocodeRequestFormat;
}
