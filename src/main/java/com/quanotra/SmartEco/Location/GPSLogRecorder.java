/*
 * Records the NMEA sentences that LocationProviderService receives into a log file, as one
 * process-wide instance. startLocationRecorder opens the file and binds the service. Once the
 * service connects, the binder listener is registered, and each sentence it gets is appended
 * through write. stopLocationRecorder undoes these steps in reverse: it unregisters the listener,
 * unbinds and closes the file. All fields are guarded by the instance's monitor, and a non-null
 * mWriter is what marks a recording as running.
 */
package com.quanotra.SmartEco.Location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Records the NMEA sentences that the location provider service receives into a GPS log, one a
 * line, in the form that {@link GPSLogLocationSourceCreator} replays. The logs go to the "gpslogs"
 * folder of the app's external files dir.
 */
public final class GPSLogRecorder {

    private static final String LOG_TAG = "GPSLogRecorder";
    /**
     * Created eagerly with the class, so every caller of getGPSLogRecorder shares this one
     * recorder and its state.
     */
    private static final GPSLogRecorder sInstance = new GPSLogRecorder();

    private Writer mWriter;
    private String mLogPath;
    private ServiceConnection mConnection;
    private ILocationProviderService mService;

    /**
     * Called on a binder thread, not the main thread, which is why write takes the recorder's lock
     * before touching mWriter.
     */
    private final INMEAListener.Stub mNmeaListener = new INMEAListener.Stub() {
        @Override
        public void onNmeaReceived(long aTimestamp, String aNmeaSentence) {
            write(aNmeaSentence);
        }
    };

    private GPSLogRecorder() {
    }

    public static GPSLogRecorder getGPSLogRecorder() {
        return sInstance;
    }

    /**
     * Starts a new log, unless one is being recorded.
     *
     * @return the log's path
     */
    public synchronized String startLocationRecorder(Context context) throws IOException {
        // getExternalFilesDir returns null when external storage is not available, so that case
        // ends in an IOException.
        final File folder = context.getExternalFilesDir("gpslogs");
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            throw new IOException("No folder for GPS logs");
        }
        final File log = new File(folder, "gps-" + System.currentTimeMillis() + ".nmea");
        // While a log is running, the new file is never opened, and the running log's path is
        // returned instead.
        if (mWriter != null) {
            return mLogPath;
        }
        mWriter = new FileWriter(log);
        mLogPath = log.getAbsolutePath();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Service callbacks arrive on the main thread while start and stop may run on
                // others, so mService is set under the same lock.
                synchronized (GPSLogRecorder.this) {
                    mService = ILocationProviderService.Stub.asInterface(service);
                    try {
                        mService.addNmeaListener(mNmeaListener);
                    } catch (RemoteException e) {
                        Logger.e(LOG_TAG, "Cannot listen to NMEA", e);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (GPSLogRecorder.this) {
                    mService = null;
                }
            }
        };
        // The application context is used so the binding is not tied to the caller's lifetime, and
        // stop can unbind with any context.
        context.getApplicationContext().bindService(new Intent(context, LocationProviderService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        return log.getAbsolutePath();
    }

    /** @return whether a log was being recorded */
    public synchronized boolean stopLocationRecorder(Context context) {
        if (mWriter == null) {
            return false;
        }
        // mService is still null if stop comes before the service has connected; in that case
        // there is only the unbinding to do.
        if (mService != null) {
            try {
                mService.removeNmeaListener(mNmeaListener);
            } catch (RemoteException e) {
                Logger.e(LOG_TAG, "Cannot stop listening to NMEA", e);
            }
            mService = null;
        }
        context.getApplicationContext().unbindService(mConnection);
        mConnection = null;
        try {
            mWriter.close();
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Cannot close the GPS log", e);
        }
        mWriter = null;
        return true;
    }

    private synchronized void write(String sentence) {
        if (mWriter == null) {
            return;
        }
        try {
            // Each sentence is trimmed and ended with one newline, and the file is flushed after
            // every line so what is on disk stays complete.
            mWriter.write(sentence.trim());
            mWriter.write('\n');
            mWriter.flush();
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Cannot write the GPS log", e);
        }
    }
}
