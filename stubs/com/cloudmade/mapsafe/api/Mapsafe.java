package com.cloudmade.mapsafe.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CloudMade's Mapsafe client (the legacy store API). It holds no data: lists and
 * queries come back empty and changes are dropped. The app takes the MapsafeWrapper path instead.
 */
public class Mapsafe {

    public enum ServerType {
        PRODUCTION,
        STAGING
    }

    public Mapsafe(Context context, String apiKey, String userId, String dataDir, String cacheDir,
                   ServerType serverType, String deviceId) {
    }

    public List<Item> getAllItems(int offset, int limit) {
        return new ArrayList<Item>();
    }

    public List<Safe> getAllSafes(int offset, int limit) {
        return new ArrayList<Safe>();
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String orderBy, String groupBy, int limit, int offset) {
        return new MatrixCursor(projection);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new MatrixCursor(new String[] { "text_value" });
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public void syncAllInOne() {
    }
}
