package com.quanotra.SmartEco.Persistence;

/**
 * The one-touch menu as stored: its entity lists the menu's entries.
 */
public class PersistedOneTouch {
    private final BackingEntity mBackingEntity;

    PersistedOneTouch(BackingEntity backingEntity, DataStore.Transaction transaction) {
        mBackingEntity = backingEntity;
    }
}
