/*
 * Reloads the debugging settings whenever debug.xml is written into, or moved into, a watched
 * folder. The first start command that carries a folder creates the one observer and starts it.
 * Each matching file event reads the file as XML properties and hands them to the registered
 * EngineServiceParameters. Destroying the service stops the watching.
 */
package com.quanotra.SmartEco;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;

import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Keeps the debugging settings current while the app runs: started with the folder of debug.xml
 * ({@link #EXTRA_DIRECTORY}), it hands the engine service parameters the file's settings each time
 * the file is written, until it is stopped.
 */
public class DebugService extends Service {

    private static final String LOG_TAG = "DebugService";
    public static final String EXTRA_DIRECTORY = "DebugService.directory";
    private static final String DEBUG_FILE = "debug.xml";

    private FileObserver mObserver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String directory = intent == null ? null : intent.getStringExtra(EXTRA_DIRECTORY);
        // Only the first start that names a folder sets up watching; folders named by later starts
        // are ignored until the service is destroyed.
        if (directory != null && mObserver == null) {
            final File file = new File(directory, DEBUG_FILE);
            // The folder is watched rather than the file, so a file replaced by a rename
            // (MOVED_TO) is seen as well as one written in place.
            mObserver = new FileObserver(directory, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String path) {
                    // path is the name relative to the watched folder, so events for other files
                    // are ignored.
                    if (DEBUG_FILE.equals(path)) {
                        load(file);
                    }
                }
            };
            mObserver.startWatching();
        }
        return START_NOT_STICKY;
    }

    private static void load(File file) {
        final EngineServiceParameters parameters = EngineServiceParameters.getInstance();
        // With no registered parameters, the file is not read at all.
        if (parameters == null) {
            return;
        }
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.loadFromXML(in);
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Could not load " + file, e);
            // If the file cannot be read or parsed, the settings already set stay in place.
            return;
        }
        parameters.setDebugProperties(properties);
        Logger.i(LOG_TAG, "Debug settings reloaded from " + file);
    }

    @Override
    public void onDestroy() {
        if (mObserver != null) {
            mObserver.stopWatching();
            mObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
