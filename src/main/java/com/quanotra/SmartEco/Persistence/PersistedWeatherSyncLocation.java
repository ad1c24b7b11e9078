package com.quanotra.SmartEco.Persistence;

/**
 * A place whose weather is kept up to date, as stored.
 */
public class PersistedWeatherSyncLocation {
    private final BackingEntity mBackingEntity;

    PersistedWeatherSyncLocation(BackingEntity backingEntity, DataStore.Transaction transaction) {
        mBackingEntity = backingEntity;
    }
}
