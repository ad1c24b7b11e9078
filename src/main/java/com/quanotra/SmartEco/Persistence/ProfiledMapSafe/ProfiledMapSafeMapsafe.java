/*
 * Adapts a Mapsafe client to the StorageStore interface by forwarding the query, raw SQL, insert
 * and delete calls to it unchanged. Each forwarding method ignores its DataStore.Transaction
 * argument, so the caller's transaction does not bracket these calls. The start, commit and
 * rollback methods are empty for that reason. Both sync and syncAllInOne run the client's one-step
 * sync. Every item and safe method throws UnsupportedOperationException, so only the forwarding
 * and sync paths return normally.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cloudmade.mapsafe.api.Mapsafe;
import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;
import com.quanotra.SmartEco.Persistence.StorageStore;

import java.util.List;

/**
 * The store over CloudMade's legacy Mapsafe client, which commits each call by itself. It passes on
 * the client's content-provider calls (queries, raw SQL, insert, delete, sync); the item and safe
 * calls would need CloudMade's item API, which is not in this build (the app takes the
 * MapsafeWrapper path), and throw UnsupportedOperationException.
 */
public class ProfiledMapSafeMapsafe implements StorageStore {
    /**
     * The one message used by every UnsupportedOperationException below.
     */
    private static final String NO_ITEM_API = "CloudMade's Mapsafe item API is not in this build";

    private final Mapsafe mMapsafe;

    /**
     * Wraps a client built elsewhere; the other constructor builds one from its parameters and
     * delegates here.
     */
    public ProfiledMapSafeMapsafe(Mapsafe mapsafe) {
        mMapsafe = mapsafe;
    }

    public ProfiledMapSafeMapsafe(Context context, String apiKey, String userId, String dataDir, String cacheDir,
                                  Mapsafe.ServerType serverType, String deviceId) {
        this(new Mapsafe(context, apiKey, userId, dataDir, cacheDir, serverType, deviceId));
    }

    public Mapsafe getWrappedObject() {
        return mMapsafe;
    }

    /**
     * The transaction is dropped, and the other arguments go to the client in the same order.
     */
    public Cursor query(DataStore.Transaction transaction, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String orderBy, String groupBy, int limit, int offset) {
        return mMapsafe.query(uri, projection, selection, selectionArgs, orderBy, groupBy, limit, offset);
    }

    public Cursor rawQuery(DataStore.Transaction transaction, String sql, String[] selectionArgs) {
        return mMapsafe.rawQuery(sql, selectionArgs);
    }

    public void syncAllInOne() {
        mMapsafe.syncAllInOne();
    }

    @Override
    public Uri insert(DataStore.Transaction transaction, Uri uri, ContentValues values) {
        return mMapsafe.insert(uri, values);
    }

    @Override
    public int delete(DataStore.Transaction transaction, Uri uri, String selection, String[] selectionArgs) {
        return mMapsafe.delete(uri, selection, selectionArgs);
    }

    /** The client signs in with the user it was made for. */
    @Override
    public void sync(MapsafeAccessToken accessToken) {
        // The interface allows StorageException, but this override declares none, so a failed sync
        // can only surface as an unchecked exception from the client.
        syncAllInOne();
    }

    @Override
    public void startTransaction() {
    }

    @Override
    public void commitTransaction() {
    }

    /**
     * Empty, so a rollback cannot undo an insert or delete that the client has already applied.
     */
    @Override
    public void rollbackTransaction() {
    }

    @Override
    public List<StorageItem> searchItems(DataStore.Transaction transaction, String query) {
        throw new UnsupportedOperationException(NO_ITEM_API);
    }

    @Override
    public List<StorageSafe> searchSafes(DataStore.Transaction transaction, String query) {
        throw new UnsupportedOperationException(NO_ITEM_API);
    }

    @Override
    public StorageSafe createSafe(DataStore.Transaction transaction, String name, String description) {
        throw new UnsupportedOperationException(NO_ITEM_API);
    }

    @Override
    public StorageItem createItem(DataStore.Transaction transaction, String name, String description) {
        throw new UnsupportedOperationException(NO_ITEM_API);
    }

    @Override
    public StorageItem findItemBySourceId(DataStore.Transaction transaction, String sourceId) {
        throw new UnsupportedOperationException(NO_ITEM_API);
    }

    @Override
    public StorageItem findItemById(DataStore.Transaction transaction, long localId) {
        throw new UnsupportedOperationException(NO_ITEM_API);
    }

    @Override
    public List<StorageItem> getHybridSubscriptions(DataStore.Transaction transaction) {
        throw new UnsupportedOperationException(NO_ITEM_API);
    }
}
