package com.quanotra.SmartEco.Persistence;

import android.content.ContentValues;
import android.net.Uri;

import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;

import java.util.List;

/**
 * A Mapsafe store as the backing store uses it: items and safes (named lists of items), found with
 * Mapsafe query strings such as "[item.object_type=='a'|'b'][item.name=='n']".
 */
public interface StorageStore {

    /** A failure of the store. */
    class StorageException extends Exception {
    }

    List<StorageItem> searchItems(DataStore.Transaction transaction, String query);

    List<StorageSafe> searchSafes(DataStore.Transaction transaction, String query);

    StorageSafe createSafe(DataStore.Transaction transaction, String name, String description);

    StorageItem createItem(DataStore.Transaction transaction, String name, String description);

    /** The item with this source ID, or null. */
    StorageItem findItemBySourceId(DataStore.Transaction transaction, String sourceId);

    /** The item with this local ID, or null. */
    StorageItem findItemById(DataStore.Transaction transaction, long localId);

    /** The subscription items of the hybrid (offline data) service. */
    List<StorageItem> getHybridSubscriptions(DataStore.Transaction transaction);

    /** Adds the row that uri names (as the content provider of the store). */
    Uri insert(DataStore.Transaction transaction, Uri uri, ContentValues values);

    /** Deletes the rows that uri names (as the content provider of the store). */
    int delete(DataStore.Transaction transaction, Uri uri, String selection, String[] selectionArgs);

    void startTransaction();

    void commitTransaction();

    void rollbackTransaction();

    /** Exchanges changes with the cloud as the token's user. */
    void sync(MapsafeAccessToken accessToken) throws StorageException;
}
