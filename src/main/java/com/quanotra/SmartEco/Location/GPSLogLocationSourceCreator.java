package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.bosch.myspin.serversdk.vehicledata.nmea.MySpinLocationFactory;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;

/**
 * Makes a source that replays a GPS log: a file of NMEA sentences, one a line, as recorded on a
 * drive. Every line goes to the listener as NMEA, in order. The GGA and RMC sentences of one fix
 * (the same time of day) make one location, position and altitude from one, speed and bearing from
 * the other; it is delivered, stamped with the current time, when the next fix begins or the log
 * ends. Fixes follow each other as far apart as the log recorded them, at most
 * {@link #MAX_GAP_MS}, on the main looper.
 */
public class GPSLogLocationSourceCreator implements ILocationSourceCreator {

    private static final String LOG_TAG = "GPSLogLocationSourceCreator";

    static final long MAX_GAP_MS = 5000L;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final String mLogFileName;

    /**
     * @param logFileName path of the NMEA log to replay
     */
    public GPSLogLocationSourceCreator(String logFileName) {
        mLogFileName = logFileName;
    }

    @Override
    public LocationSource create() {
        return new LogReplaySource(mLogFileName);
    }

    @Override
    public LocationSourceType getType() {
        return LocationSourceType.GPS;
    }

    /**
     * Reads one line a step; a paused source keeps its place in the log.
     */
    private static final class LogReplaySource implements LocationSource, Runnable {

        private final String mLogFileName;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private BufferedReader mReader;
        private Listener mListener;
        private boolean mPaused = true;

        /** The fix being put together from its sentences, and its time of day in the log. */
        private Location mFix;
        private long mFixTimeOfDay;

        LogReplaySource(String logFileName) {
            mLogFileName = logFileName;
        }

        @Override
        public synchronized void start(Listener listener, boolean startPaused) {
            mListener = listener;
            try {
                mReader = new BufferedReader(new FileReader(mLogFileName));
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Cannot open GPS log " + mLogFileName, e);
                return;
            }
            if (!startPaused) {
                resume();
            }
        }

        @Override
        public synchronized void stop() {
            pause();
            close();
            mListener = null;
        }

        @Override
        public synchronized void resume() {
            if (mPaused && mReader != null) {
                mPaused = false;
                mHandler.post(this);
            }
        }

        @Override
        public synchronized void pause() {
            mPaused = true;
            mHandler.removeCallbacks(this);
        }

        @Override
        public synchronized void run() {
            if (mPaused || mReader == null) {
                return;
            }
            String line;
            try {
                line = mReader.readLine();
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Cannot read GPS log " + mLogFileName, e);
                line = null;
            }
            if (line == null) {
                Logger.i(LOG_TAG, "End of GPS log " + mLogFileName);
                deliverFix();
                close();
                return;
            }
            line = line.trim();
            long delay = 0;
            if (!line.isEmpty()) {
                mListener.onNewNMEA(System.currentTimeMillis(), line);
                try {
                    Location location = MySpinLocationFactory.parseNmea(line);
                    long timeOfDay = location.getTime() % DAY_MS;
                    if (mFix != null && timeOfDay == mFixTimeOfDay) {
                        merge(mFix, location);
                    } else {
                        if (mFix != null) {
                            // A negative gap (past midnight) replays at once.
                            delay = Math.max(0, Math.min(timeOfDay - mFixTimeOfDay, MAX_GAP_MS));
                            deliverFix();
                        }
                        mFix = location;
                        mFixTimeOfDay = timeOfDay;
                    }
                } catch (ParseException e) {
                    // Neither GGA nor RMC with a fix: it goes out as NMEA only.
                }
            }
            mHandler.postDelayed(this, delay);
        }

        private void deliverFix() {
            if (mFix != null) {
                mFix.setTime(System.currentTimeMillis());
                mListener.onNewLocation(LocationSourceType.GPS, mFix);
                mFix = null;
            }
        }

        private static void merge(Location fix, Location other) {
            if (!fix.hasAltitude() && other.hasAltitude()) {
                fix.setAltitude(other.getAltitude());
            }
            if (!fix.hasSpeed() && other.hasSpeed()) {
                fix.setSpeed(other.getSpeed());
            }
            if (!fix.hasBearing() && other.hasBearing()) {
                fix.setBearing(other.getBearing());
            }
        }

        private void close() {
            if (mReader != null) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    Logger.w(LOG_TAG, "Cannot close GPS log " + mLogFileName, e);
                }
                mReader = null;
            }
        }

    }

}
