package com.quanotra.SmartEco.Persistence;

/**
 * A street that was picked in an address search, as stored.
 */
public class PersistedSelectedStreet {
    private final BackingEntity mBackingEntity;

    PersistedSelectedStreet(BackingEntity backingEntity, DataStore.Transaction transaction) {
        mBackingEntity = backingEntity;
    }
}
