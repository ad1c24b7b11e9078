package com.quanotra.SmartEco.Persistence;

/**
 * A stored location to be reminded of.
 */
public class PersistedLocationReminder extends PersistedLocation {
    PersistedLocationReminder(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
        super(backingEntity, boundTransaction);
    }
}
