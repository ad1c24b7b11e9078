/*
 * Feeds position fixes either from Android's LocationManager or, when no manager is given, from
 * NMEA sentences pushed by a connected vehicle through the mySpin SDK, and hands the chosen
 * location and raw NMEA text to a single Listener. start, stop, resume and pause drive a
 * STOPPED/PAUSED/RESUMED state machine under the instance lock, and resume creates one
 * AggregatingLocationListener per provider. Each such listener merges GPS extras gathered from GGA
 * sentences into GPS fixes, passes them through LocationUpdateAggregator and forwards the best
 * one. In the vehicle path, parsed NMEA locations are posted to the main thread and fed into those
 * same listeners.
 */
package com.quanotra.SmartEco.Location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.VehicleDataListener;
import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;
import com.bosch.myspin.serversdk.vehicledata.nmea.MySpinLocationFactory;
import com.quanotra.SmartEco.Util.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Location source based on Android's {@link LocationManager}.
 */
class LocationProviderLocationSource implements LocationSource {

    private static final String LOG_TAG = "LocationProviderLocationSource";
    public static final java.lang.String MYSPIN_CAR_GPS = "MYSPIN_CAR_GPS";

    /**
     * Set only while resumed in the vehicle path; the posted runnable checks it, so clearing it in
     * pause stops forwarding of NMEA text and locations already queued on the main thread.
     */
    private GpsStatus.NmeaListener mNmeaListenerForMySpin;
    /**
     * Static, so the last seen NMEA time is shared by every instance and survives stop and start.
     */
    private static long mPrevNmeaMils = 0;

    private static enum State {
        STOPPED, RESUMED, PAUSED
    }

    /**
     * Listeners created by resume, one per provider, and cleared by pause, so each resume starts
     * with a fresh set.
     */
    private final List<LocationListener> mLocationListeners = new ArrayList<LocationListener>();
    private static final Pattern NMEA_DELIMITER = Pattern.compile(",");
    private final LocationManager mLocationManager;
    private GpsStatus.NmeaListener mNmeaListener;
    private Listener mListener;
    private final List<String> mProvidersToEcho;
    private State mState;
    /**
     * Fix quality, satellite count and HDOP from the latest GGA sentence, copied into each
     * accepted GPS fix; HDOP is forced to 3.0 when the vehicle stream turns out to carry no GGA
     * sentences.
     */
    private final Bundle mExtraGPSExtras = new Bundle();

    /**
     * Together these classify the vehicle stream once: mCheckedGPGGA becomes true on the first GGA
     * sentence, or on the second RMC sentence if no GGA came first.
     */
    private boolean mHasGPGGA = false;
    private boolean mCheckedGPGGA = false;
    private boolean mFirstChecked = false;

    private final LocationUpdateAggregator mAggregator = new LocationUpdateAggregator();
    /**
     * Runs on the SDK's callback thread; only the geolocation NMEA key is handled, and all
     * listener calls are moved to the main thread through mHandler.
     */
    private VehicleDataListener mVehicleDataListener = new VehicleDataListener() {
        @Override
        public void onVehicleDataUpdate(long timestamp, MySpinVehicleData mySpinVehicleData) {
            Logger.i(LOG_TAG, "Received onVehicleDataUpdate.");
            if (mySpinVehicleData == null) {
                Logger.e(LOG_TAG, "Vehicle data is null.");
            } else {
                Logger.i(LOG_TAG, "Received vehicle data. content: " + mySpinVehicleData.toString());
                // Now we create location object from NMEA data using MySpinLocationFactory
                long vehicleDataKey = mySpinVehicleData.getVehicleDataKey();
                Logger.i(LOG_TAG, "Vehicle data key: " + vehicleDataKey);

                // Key 1 carries the NMEA sentence
                if (vehicleDataKey == MySpinVehicleDataKeys.VEHICLE_DATA_KEY_GEOLOCATION_NMEA) {
                    try {
                        Object nmeaDataObject = mySpinVehicleData.get("value");
                        if (nmeaDataObject == null) {
                            Logger.e(LOG_TAG, "No NMEA data.");
                        } else {
                            final String nmeaSentence = nmeaDataObject.toString();
                            Logger.i(LOG_TAG, "Received NMEA data: " + nmeaSentence);
                            // A ParseException from the factory skips the whole sentence and is
                            // caught below; a null result is only logged.
                            final Location location = MySpinLocationFactory.parseNmea(nmeaSentence);
                            //set speed info for android
                            if (location == null) {
                                Logger.e(LOG_TAG, "Parsed location is null.");
                            } else {
                                // The factory result is given speed from the RMC field, converted
                                // to m/s; any other sentence type gets speed 0.
                                float speed = getSpeedFromNmea(nmeaSentence);
                                location.setSpeed(speed);
                                Logger.i(LOG_TAG, "Location from Car Data: (" + location.getLongitude() + ", " + location.getLatitude() + ")");
                                final long timeStamp = location.getTime();
                                Logger.i(LOG_TAG, "TimeStamp from Car Data: " + timeStamp);

                                // Until the stream is classified, each sentence updates the
                                // classification; after that it is never rechecked.
                                if (!mCheckedGPGGA) {
                                    checkGPGGA(nmeaSentence);
                                }

                                boolean shouldUpdateLocation = true;
                                // In a stream without GGA, every parsed location is forwarded;
                                // otherwise forwarding depends on the timestamp match in
                                // shouldUpdateLocation.
                                if (mCheckedGPGGA && !mHasGPGGA) {
                                    mExtraGPSExtras.putFloat("HDOP", 3.0f);
                                } else {
                                    shouldUpdateLocation = shouldUpdateLocation(nmeaSentence);
                                }
                                final boolean shouldUpdateFinal = shouldUpdateLocation;

                                // We post NMEA data and location to
                                // the listeners in main thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // NMEA text goes first, so GGA extras are stored before
                                        // the location reaches the listeners and picks them up.
                                        if (mNmeaListenerForMySpin != null) {
                                            Logger.i(LOG_TAG, "Send NMEA data to NmeaListener.");
                                            mNmeaListenerForMySpin.onNmeaReceived(timeStamp, nmeaSentence);
                                            if(shouldUpdateFinal)
                                            {
                                                for(LocationListener locationListener : mLocationListeners)
                                                {
                                                    locationListener.onLocationChanged(location);
                                                }
                                            }
                                            else{
                                                Logger.i(LOG_TAG, "shouldUpdateLocation returned false.");
                                            }
                                        }
                                    }
                                });
                            }

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Logger.e(LOG_TAG, "Parse MySpin NMEA data failed");
                    }
                }
            }
        }
    };
    /**
     * Bound to the main looper; also passed as the looper for LocationManager callbacks, so
     * listener callbacks run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());


    /**
     * @param locationManager  the {@link LocationManager}
     * @param providersToEcho  ordered list of location providers to
     *                         use as an update source
     */
    public LocationProviderLocationSource(LocationManager locationManager, List<String> providersToEcho) {
        mLocationManager = locationManager;
        mState = State.STOPPED;

        // Unsupported providers are removed from the caller's list through its iterator, so that
        // list must allow removal; with a null manager no filtering is done.
        if (mLocationManager != null) {
            List<String> allProviders = mLocationManager.getAllProviders();

            Iterator<String> iterator = providersToEcho.iterator();
            while (iterator.hasNext()) {
                String provider = iterator.next();
                if (!allProviders.contains(provider)) {
                    Logger.e(LOG_TAG, "Provider " + provider + " is not supported. Skip requesting updates for it.");
                    iterator.remove();
                }
            }
        }
        // A read-only view of the caller's list, kept in the given order, which the aggregator
        // uses as provider priority.
        mProvidersToEcho = Collections.unmodifiableList(providersToEcho);
        // Thrown when the list was empty or every entry was filtered out.
        if (mProvidersToEcho.isEmpty()) {
            throw new IllegalArgumentException("None of the providers given are supported by the device");
        }
    }

    /**
     * Example: the sequence RMC, RMC gives checked=true and hasGGA=false, while RMC, GGA gives
     * checked=true and hasGGA=true. Sentences of any other type are ignored.
     */
    private void checkGPGGA(String str) {
        if (str.startsWith("$GPGGA")) {
            mHasGPGGA = true;
            mCheckedGPGGA = true;
        } else if (str.startsWith("$GPRMC")) {
            if (mFirstChecked) {
                mCheckedGPGGA = true;
            } else {
                mFirstChecked = true;
            }
        }
    }

    /**
     * Returns true only when this RMC or GGA sentence carries the same time of day as the previous
     * sentence, so in a stream holding both types, the second sentence of a pair with equal
     * timestamps triggers the update.
     */
    private boolean shouldUpdateLocation(String nmeaSentence) {
        boolean shouldUpdateLocation;
        if (!nmeaSentence.startsWith("$GPRMC") && !nmeaSentence.startsWith("$GPGGA")) {
            shouldUpdateLocation = false;
            Logger.i(LOG_TAG, "nmea format does not match.");
        } else {
            String[] tokens = NMEA_DELIMITER.split(nmeaSentence);
            if (tokens.length == 0) {
                shouldUpdateLocation = false;
            } else {
                Time nmeaTime = new Time();
                long nmeaMils = 0;
                // Requires more than 9 comma fields and an hhmmss time in field 1; anything
                // shorter returns false.
                if (tokens.length > 9 && tokens[1].length() >= 6) {
                    try {
                        nmeaTime.hour = Integer.parseInt(tokens[1].substring(0, 2));
                        nmeaTime.minute = Integer.parseInt(tokens[1].substring(2, 4));
                        nmeaTime.second = Integer.parseInt(tokens[1].substring(4, 6));
                        if (tokens[1].length() > 7) {
                            // Digits after the 7th character are added as a plain number:
                            // "123519.50" gives 12:35:19 plus 50.
                            nmeaMils = Integer.parseInt(tokens[1].substring(7));
                        }
                        nmeaMils += nmeaTime.toMillis(true);
                        // The stored time is updated on every parsed sentence, whether or not it
                        // matched.
                        shouldUpdateLocation = (nmeaMils == mPrevNmeaMils);
                        mPrevNmeaMils = nmeaMils;
                        return shouldUpdateLocation;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Logger.w(LOG_TAG, "Time bad format :" + tokens[1]);
                    }
                }

                shouldUpdateLocation = false;
            }
        }
        return shouldUpdateLocation;
    }

    /**
     * Reads RMC field 7, speed over ground in knots; a missing, empty or unparsable field, or a
     * non-RMC sentence, yields 0.
     */
    private float getSpeedFromNmea(String nmeaSentence) {
        float speed = 0f;
        if (!nmeaSentence.startsWith("$GPRMC")) {
            Logger.i(LOG_TAG, "nmea format does not match. Do not have speed.");
        } else {
            String[] tokens = NMEA_DELIMITER.split(nmeaSentence);
            if (tokens.length == 0) {
                Logger.w(LOG_TAG, "Empty nmea data. Can not get speed.");
            } else {
                // Example: "10.0" gives 10 × 0.514444444 ≈ 5.144 m/s.
                if (tokens.length > 9 && !tokens[7].isEmpty()) {
                    try {
                        // knots to m/s
                        speed = (float) (Float.parseFloat(tokens[7]) * 0.514444444d);
                        return speed;
                    } catch (NumberFormatException e) {
                        Logger.w(LOG_TAG, "Speed bad format :" + tokens[7]);
                    }
                }
                Logger.w(LOG_TAG, "Can not find speed in nmea data.");
            }
        }
        return speed;
    }

    static boolean isLocationValid(Location receivedLocation) {
        // False only when all four hold: a GPS fix with accuracy under 0.1 m and both latitude and
        // longitude within 0.000001 of zero. Any other location counts as valid.
        return !(receivedLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
                && receivedLocation.hasAccuracy()
                && receivedLocation.getAccuracy() < .10
                && Math.abs(receivedLocation.getLatitude()) <= .000001
                && Math.abs(receivedLocation.getLongitude()) <= .000001);
    }

    /**
     * Instances are created per provider in resume and registered with LocationManager, or called
     * directly by the vehicle runnable.
     */
    private final class AggregatingLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Only GPS fixes are filtered for zero coordinates and given the collected extras;
            // other providers go straight to the aggregator.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                if (!isLocationValid(location)) {
                    return;
                }

                Bundle extras;
                if (location.getExtras() != null) {
                    extras = location.getExtras();
                } else {
                    extras = new Bundle();
                }

                // putAll overwrites any same-named keys the fix already carried.
                extras.putAll(mExtraGPSExtras);
                location.setExtras(extras);
            }

            mAggregator.addLocation(location);

            // Null means the aggregator has nothing newer or better to report, ranked using the
            // provider order.
            Location bestLocation = mAggregator.getNewBestLocation(mProvidersToEcho);
            if (bestLocation != null) {
                Listener listener;
                // mListener is read under the same lock that start and stop hold, then called
                // outside it, so a slow listener does not block state changes.
                synchronized (LocationProviderLocationSource.this) {
                    listener = mListener;
                }
                if (listener != null) {
                    Logger.i(LOG_TAG, bestLocation.toString());
                    listener.onNewLocation(LocationSourceType.GPS, bestLocation);
                }
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
            // Drops that provider's stored fix so it no longer competes for best location.
            mAggregator.removeProvider(s);
        }

    } /* end AggregatingLocationListener */

    /**
     * Forwards every sentence to the Listener while one is set, and keeps mExtraGPSExtras current
     * from GGA fields 6 to 8.
     */
    private final class GPSExtrasNmeaListener implements GpsStatus.NmeaListener {

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            Listener listener;
            synchronized (LocationProviderLocationSource.this) {
                listener = mListener;
            }

            // If we're actively getting updates we should echo out the NMEA sentences, otherwise we can discard them
            if (listener != null) {
                listener.onNewNMEA(timestamp, nmea);
            }

            String[] tokens = NMEA_DELIMITER.split(nmea);
            if (tokens.length == 0) {
                return;
            }
            String type = tokens[0];

            // Collect fix quality, satellite count and HDOP from GGA sentences
            if (type.equals("$GPGGA") && tokens.length >= 9) {
                // An empty or unparsable field keeps the previous value for that key rather than
                // clearing it.
                if (!tokens[6].isEmpty()) {
                    try {
                        mExtraGPSExtras.putInt("FixQuality", Integer.parseInt(tokens[6]));
                    } catch (NumberFormatException e) {
                        Logger.w(LOG_TAG, "EXTRA_FIX_QUALITY bad format :" + tokens[6]);
                    }
                }
                if (!tokens[7].isEmpty()) {
                    try {
                        mExtraGPSExtras.putInt("satellites", Integer.parseInt(tokens[7]));
                    } catch (NumberFormatException e) {
                        Logger.w(LOG_TAG, "EXTRA_NUM_SATELLITES bad format :" + tokens[7]);
                    }
                }
                if (!tokens[8].isEmpty()) {
                    try {
                        mExtraGPSExtras.putFloat("HDOP", Float.parseFloat(tokens[8]));
                    } catch (NumberFormatException e) {
                        Logger.w(LOG_TAG, "EXTRA_HDOP bad format :" + tokens[8]);
                    }
                }
            }
        }

    } /* end GPSExtrasNmeaListener */

    /**
     * Calling start on a started source throws; stop must run before start can be called again.
     */
    @Override
    public synchronized void start(Listener listener, boolean startPaused) {
        if (mState != State.STOPPED) {
            throw new IllegalStateException("Already started");
        }
        mListener = listener;
        mState = State.PAUSED; // just to satisfy the invariant in pause()
        if (!startPaused) {
            resume();
        }
    }

    /**
     * Pauses first so every registration is removed before the listener is dropped.
     */
    @Override
    public synchronized void stop() {
        if (mState != State.STOPPED) {
            pause();
            mListener = null;
            mState = State.STOPPED;
        } // else, be lenient for now
    }

    /**
     * Resuming when already resumed does nothing; resuming when stopped throws.
     */
    @Override
    public synchronized void resume() {
        switch (mState) {
            case STOPPED:
                throw new IllegalStateException("Cannot resume in stopped state");
            case RESUMED:
                return;
        }
        mState = State.RESUMED;
        for (String provider : mProvidersToEcho) {
            LocationListener listener = new AggregatingLocationListener();
            mLocationListeners.add(listener);
            if (mLocationManager != null) {
                // Zero interval and zero distance request every update the provider produces.
                mLocationManager.requestLocationUpdates(provider, 0L, 0.0f, listener, mHandler.getLooper());
                // Only one NMEA listener is kept; a second GPS entry replaces the first.
                if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    if (mNmeaListener != null) {
                        Logger.e(LOG_TAG, "More than one GPS provider listed!");
                        mLocationManager.removeNmeaListener(mNmeaListener);
                    }
                    mNmeaListener = new GPSExtrasNmeaListener();
                    mLocationManager.addNmeaListener(mNmeaListener);
                }
            } else {
                // This branch runs once per provider in the list, replacing the NMEA listener and
                // repeating the registration each time.
                mNmeaListenerForMySpin = new GPSExtrasNmeaListener();
                try {
                    Logger.i(LOG_TAG, "Register VehicleDataListener");
                    MySpinServerSDK.sharedInstance().registerVehicleDataListenerForKey(
                            mVehicleDataListener, MySpinVehicleDataKeys.VEHICLE_DATA_KEY_GEOLOCATION_NMEA);
                } catch (MySpinException e) {
                    e.printStackTrace();
                    Logger.e(LOG_TAG, "Register VehicleDataListener failed");
                    // On failure the source is rolled back to PAUSED with no listeners, so a later
                    // resume can try again.
                    mNmeaListenerForMySpin = null;
                    mLocationListeners.clear();
                    mState = State.PAUSED;
                    return;
                }
            }
        }
    }

    /**
     * Pausing when already paused does nothing; pausing when stopped throws.
     */
    @Override
    public synchronized void pause() {
        switch (mState) {
            case STOPPED:
                throw new IllegalStateException("Cannot pause in stopped state");
            case PAUSED:
                return;
        }
        mState = State.PAUSED;
        if (mLocationManager != null) {
            for (LocationListener listener : mLocationListeners) {
                mLocationManager.removeUpdates(listener);
            }
            if (mNmeaListener != null) {
                mLocationManager.removeNmeaListener(mNmeaListener);
                mNmeaListener = null;
            }

        } else {
            // Clearing this stops runnables still queued on the main thread from forwarding
            // anything.
            if (mNmeaListenerForMySpin != null) {
                mNmeaListenerForMySpin = null;
            }
            try {
                Logger.i(LOG_TAG, "Unregister VehicleDataListener");
                MySpinServerSDK.sharedInstance().unregisterVehicleDataListenerForKey(
                        mVehicleDataListener, MySpinVehicleDataKeys.VEHICLE_DATA_KEY_GEOLOCATION_NMEA);
            } catch (MySpinException e) {
                e.printStackTrace();
            }
        }
        // Cleared in both paths so resume builds new listeners instead of duplicating the old
        // ones.
        mLocationListeners.clear();
    }

}
