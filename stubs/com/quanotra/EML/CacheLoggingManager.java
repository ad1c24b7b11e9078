package com.quanotra.EML;

import android.util.Log;

/**
 * Stand-in for the native navigation engine's cache logging, which records the state of its map
 * cache to a file or plays such a record back. The stand-in keeps no map cache, so there is
 * nothing to record or play back: it logs the request.
 */
public class CacheLoggingManager {

    private static final String TAG = "CacheLoggingManager";

    public void startLogging(String fileName) {
        Log.i(TAG, "No map cache to record to " + fileName);
    }

    public void startLogPlayback(String fileName) {
        Log.i(TAG, "No map cache to play " + fileName + " back into");
    }
}
