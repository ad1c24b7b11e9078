package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.SmartEco.Persistence.ReferenceCount;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

/**
 * Stand-in for the native navigation engine's SmartDataSearchEventBuilder, which records the app's
 * searches for CloudMade's usage statistics: there is no statistics server, so the event (keyword,
 * category, what it was made around and the engine's position) goes to the log. Reference counted;
 * the creator holds the first reference.
 */
public class SmartDataSearchEventBuilder implements ReferenceCountable {

    private static final String LOG_TAG = "SmartData";

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final Engine mEngine;
    private SmartDataAttributeTypes.SearchLocationReferences mLocationReference;
    private String mKeyword;
    private List<Integer> mCategory;

    public SmartDataSearchEventBuilder(Engine engine) {
        mEngine = engine;
    }

    public void setSearchLocationReference(SmartDataAttributeTypes.SearchLocationReferences locationReference) {
        mLocationReference = locationReference;
    }

    public void setSearchKeyword(String keyword) {
        mKeyword = keyword;
    }

    /** The POI type ids of the category searched for. */
    public void setSearchCategory(List<Integer> poiTypeIDs) {
        mCategory = poiTypeIDs;
    }

    public void recordEvent() {
        GPSLocation location = mEngine.getLocationProvider().getLocation();
        String position = (location == null) ? "unknown"
                : location.getPosition().getLatitude() + "," + location.getPosition().getLongitude();
        if (location != null) {
            location.release();
        }
        Logger.i(LOG_TAG, "search event: keyword \"" + mKeyword + "\", category " + mCategory + ", "
                + mLocationReference + ", at " + position);
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        mRefCount.release();
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
