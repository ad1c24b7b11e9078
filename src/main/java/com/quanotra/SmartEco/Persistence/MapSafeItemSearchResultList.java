package com.quanotra.SmartEco.Persistence;

import android.database.Cursor;

import com.quanotra.SmartEco.Searching.JavaSearchResultList;

/**
 * The results of a raw query: the items whose local IDs a cursor yields.
 */
class MapSafeItemSearchResultList extends JavaSearchResultList {
    private final BackingStoreMapsafe mBackingStore;
    private final DataStore.Transaction mTransaction;

    MapSafeItemSearchResultList(BackingStoreMapsafe backingStore, DataStore.Transaction transaction) {
        super(new PersistenceSearchResult[0]);
        mBackingStore = backingStore;
        mTransaction = transaction;
    }

    /** Adds the item of each local ID that the cursor yields, by its object type; closes the cursor. */
    void initWithLocalIDs(Cursor cursor) {
        try {
            while (cursor.moveToNext()) {
                BackingEntityMapsafe entity = (BackingEntityMapsafe) mBackingStore.getBackingEntityByLocalID(mTransaction,
                        cursor.getLong(0));
                if (entity != null) {
                    String objectType = entity.getObjectType();
                    mResults.add(objectType.equals("magellan.com:contact") ? new PersistedContact(entity, mTransaction)
                            : objectType.startsWith("magellan.com:route:") ? new PersistedTrip(entity, mTransaction)
                            : objectType.equals("magellan.com:placemark:reminder")
                            ? new PersistedLocationReminder(entity, mTransaction)
                            : new PersistedLocation(entity, mTransaction));
                }
            }
        } finally {
            cursor.close();
        }
    }
}
