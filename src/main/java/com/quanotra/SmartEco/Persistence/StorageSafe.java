package com.quanotra.SmartEco.Persistence;

import java.util.List;

/**
 * A safe of a Mapsafe store: a named list of items.
 */
public interface StorageSafe {

    String getName();

    void setName(DataStore.Transaction transaction, String name);

    /** The items from offset on, at most limit of them (0: all), in the order they were added. */
    List<StorageItem> getItems(DataStore.Transaction transaction, int offset, int limit);

    void addItem(DataStore.Transaction transaction, StorageItem item);

    void removeItem(DataStore.Transaction transaction, StorageItem item);
}
