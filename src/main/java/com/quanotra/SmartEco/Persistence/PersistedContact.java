package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Location;

/**
 * A contact: a name with stored locations, kept in the "location" attribute as their entity IDs
 * (each followed by its object type). As a search result it stands for its first location. All
 * of its data stays in the backing entity.
 */
public class PersistedContact extends PersistenceAddressedResult {
    PersistedContact(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
        super(backingEntity, boundTransaction);
    }

    /** The first location's Location, retained for the caller, or null without locations. */
    @Override
    public Location getLocation() {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            PersistedLocation[] locations = loadLinkedLocations(transaction, "location");
            Location location = (locations.length == 0) ? null : locations[0].getLocation();
            for (PersistedLocation persistedLocation : locations) {
                persistedLocation.release();
            }
            return location;
        } finally {
            closeOperationTransaction(transaction);
        }
    }

    @Override
    protected void storeToBackingEntity(DataStore.Transaction transaction) {
    }

    @Override
    protected void loadFromBackingEntity(DataStore.Transaction transaction) {
    }

    @Override
    protected void deepLoad(DataStore.Transaction transaction) {
    }
}
