package com.quanotra.SmartEco.Persistence;

/**
 * An area (a city) that was picked in an address search, as stored.
 */
public class PersistedSelectedArea {
    private final BackingEntity mBackingEntity;

    PersistedSelectedArea(BackingEntity backingEntity, DataStore.Transaction transaction) {
        mBackingEntity = backingEntity;
    }

    BackingEntity getBackingEntity() {
        return mBackingEntity;
    }
}
