package com.quanotra.SmartEco.Location;

import android.content.Context;
import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.MapData;

import java.util.ArrayList;
import java.util.List;

/**
 * The country of the current position: the country code of the map data's place nearest to the
 * engine's location. While resumed it checks the position every {@link #POLL_INTERVAL} ms and
 * tells its listeners when the country changes; an unknown country (no position) is no change.
 */
public class CountryProvider {

    /** Told when the country of the current position changes. */
    public interface CountryChangedListener {
        void onCountryChanged(String countryCode, CountryProvider provider);
    }

    /** Milliseconds. */
    static final long POLL_INTERVAL = 5000;

    private final Engine mEngine;
    private final String mDefaultCountryCode;
    private final Handler mHandler;
    private final List<CountryChangedListener> mListeners = new ArrayList<CountryChangedListener>();
    /** The last country told to the listeners, or null: the first known country is a change. */
    private String mCountryCode;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            checkCountry();
            mHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    /**
     * @param engine the engine whose location is followed, or null, when the country is always the default
     * @param defaultCountryCode the country when the position's is unknown
     */
    public CountryProvider(Context context, Engine engine, String defaultCountryCode) {
        mEngine = engine;
        mDefaultCountryCode = defaultCountryCode;
        mHandler = new Handler(context.getMainLooper());
    }

    public void onResume() {
        // Posted: the activity adds its listener after resuming the provider, and hears the first check.
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    public void onPause() {
        mHandler.removeCallbacks(mPoll);
    }

    public void addListener(CountryChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(CountryChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @param useDefault whether an unknown country gives the default country code
     * @return the country code of the current position; when it is unknown, the default or null
     */
    public String getCurrentCountry(boolean useDefault) {
        final String countryCode = lookUpCountry();
        return (countryCode != null || !useDefault) ? countryCode : mDefaultCountryCode;
    }

    private void checkCountry() {
        final String countryCode = lookUpCountry();
        if (countryCode != null && !countryCode.equals(mCountryCode)) {
            mCountryCode = countryCode;
            for (CountryChangedListener listener : new ArrayList<CountryChangedListener>(mListeners)) {
                listener.onCountryChanged(countryCode, this);
            }
        }
    }

    /** The country code of the place nearest to the engine's location, or null. */
    private String lookUpCountry() {
        if (mEngine == null) {
            return null;
        }
        final GPSLocation location = mEngine.getLocationProvider().getLocation();
        if (location == null) {
            return null;
        }
        final GeographicCoord position;
        try {
            position = location.getPosition();
        } finally {
            location.release();
        }
        String countryCode = null;
        float nearest = Float.MAX_VALUE;
        final float[] distance = new float[1];
        for (MapData.Place place : mEngine.getMapData().mPlaces) {
            if (place.mCountryCode.isEmpty()) {
                continue;
            }
            android.location.Location.distanceBetween(position.getLatitude(), position.getLongitude(),
                    place.mPosition.getLatitude(), place.mPosition.getLongitude(), distance);
            if (distance[0] < nearest) {
                nearest = distance[0];
                countryCode = place.mCountryCode;
            }
        }
        return countryCode;
    }
}
