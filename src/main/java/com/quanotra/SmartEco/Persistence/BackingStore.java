package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.CloudMade.PremiumSubscription;
import com.quanotra.SmartEco.Util.DeviceProfile;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Where the data store keeps its entities; a subclass binds it to one kind of storage.
 */
abstract class BackingStore {
    static final String OBJECT_TYPE_LOCATION = "magellan.com:placemark";

    /**
     * Held by the thread whose transaction is open, from its start to its end: another thread's
     * transaction waits here, before the store's own locks (the open transaction takes those to
     * end, and the store blocks until it has).
     */
    final ReentrantLock mTransactionLock = new ReentrantLock();

    private final LocationResolver mLocationResolver;
    private final DataStore.IDefaultLocationNameBuilder mDefaultLocationNameBuilder;

    BackingStore(LocationResolver locationResolver, DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder) {
        mLocationResolver = locationResolver;
        mDefaultLocationNameBuilder = defaultLocationNameBuilder;
    }

    LocationResolver getLocationResolver() {
        return mLocationResolver;
    }

    DataStore.Transaction beginTransaction() {
        return new DataStore.Transaction(this);
    }

    static String getObjectTypeForTripType(PersistedTrip.TripType tripType) {
        return (tripType == PersistedTrip.TripType.RecentTrip) ? "magellan.com:route:recentTrip" : "magellan.com:route:trip";
    }

    /**
     * The location as stored: the entity of the same place if there is one, else a new entity.
     * name, unless null, replaces the location's name. The caller releases the result.
     */
    PersistedLocation getPersistedLocation(DataStore.Transaction transaction, Location location,
                                           SearchResultType searchResultType, String providerName, String name) {
        PersistedLocation persistedLocation = new PersistedLocation(null, transaction);
        persistedLocation.setLoadedData(mDefaultLocationNameBuilder, location, searchResultType, providerName, name);
        return assumeEntity(transaction, persistedLocation,
                getMatchingLocationEntities(transaction, persistedLocation, OBJECT_TYPE_LOCATION), OBJECT_TYPE_LOCATION);
    }

    /** The trip through the waypoints (each stored as a location) as stored; the caller releases it. */
    PersistedTrip getPersistedTrip(DataStore.Transaction transaction, Location[] waypoints) {
        PersistedLocation[] locations = new PersistedLocation[waypoints.length];
        for (int i = 0; i < waypoints.length; i++) {
            locations[i] = getPersistedLocation(transaction, waypoints[i],
                    DataStore.getDefaultSearchResultType(waypoints[i]), null, null);
        }
        PersistedTrip trip = new PersistedTrip(null, transaction);
        trip.setLoadedData(locations);
        return assumeEntity(transaction, trip, getPossibleTripEntities(transaction, trip, PersistedTrip.TripType.Trip),
                getObjectTypeForTripType(PersistedTrip.TripType.Trip));
    }

    /** Gives the result the first matching entity, or else a new one that it is stored in. */
    private <T extends PersistenceSearchResult> T assumeEntity(DataStore.Transaction transaction, T result,
                                                               Collection<? extends BackingEntity> matches, String objectType) {
        if (matches.isEmpty()) {
            result.assumeBackingEntity(createEntity(transaction, result.getName(), objectType));
            result.storeToBackingEntity(transaction);
        } else {
            result.assumeBackingEntity(matches.iterator().next());
        }
        return result;
    }

    abstract ISearchResultList runQuery(DataStore.Transaction transaction, DataStore.Query q);

    abstract BackingEntity getBackingEntityByID(DataStore.Transaction transaction, String id);

    abstract BackingEntity createEntity(DataStore.Transaction transaction, String entityId, String mimeType);

    abstract Collection<? extends BackingEntity> getMatchingLocationEntities(DataStore.Transaction transaction,
            PersistedLocation persistedLocation, String objectType);

    abstract Collection<? extends BackingEntity> getPossibleTripEntities(DataStore.Transaction transaction,
            PersistedTrip persistedTrip, PersistedTrip.TripType tripType);

    abstract void clearSafe(DataStore.Transaction transaction, String safeName);

    abstract void renameSafes(DataStore.Transaction transaction, String oldName, String newName);

    abstract PersistedContentTemplateSet getStoredContentTemplateSet(DataStore.Transaction transaction, String appVersion);

    abstract void setStoredContentTemplateSet(DataStore.Transaction transaction, Map<String, String> newContentTemplates,
                                              String appVersion);

    abstract void setPersistedActiveRoute(DataStore.Transaction transaction, PersistedActiveRoute newActiveRoute);

    abstract void setPersistedSharedRoute(DataStore.Transaction transaction, PersistedActiveRoute newActiveRoute,
                                          String safeNamespace);

    abstract PersistedActiveRoute getPersistedActiveRoute(DataStore.Transaction transaction);

    abstract PersistedActiveRoute getPersistedSharedRoute(DataStore.Transaction transaction);

    abstract DeviceProfile getDeviceProfile(DataStore.Transaction transaction, String deviceModel, String deviceSerial);

    abstract void setDeviceProfile(DataStore.Transaction transaction, DeviceProfile deviceProfile);

    abstract PersistedOneTouch getOneTouch(DataStore.Transaction transaction);

    abstract PersistedSelectedStreet[] getRecentlySelectedStreets(DataStore.Transaction transaction,
            PersistedSelectedArea[] cities, PersistedLocation currentLocation);

    abstract PersistedWeatherSyncLocation[] getWeatherSyncLocations(DataStore.Transaction transaction, int nLocations);

    abstract Collection<? extends BackingEntity> getBackingEntitiesForKeywordSearchParameters(
            DataStore.Transaction transaction, PersistedKeywordSearchParameters persistedKeywordSearchParameters);

    abstract BackingEntity getBaseAreaEntity(DataStore.Transaction transaction);

    abstract List<PremiumSubscription> getPremiumSubscriptions(DataStore.Transaction transaction);

    abstract void dump();

    abstract void sync();

    abstract void startTransaction();

    abstract void commitTransaction();

    abstract void rollbackTransaction();

    /** Asks a running cleanup to stop; false when it was asked already. */
    public abstract boolean cancelCleanup();

    /** Deletes what is no longer wanted: old recents and wishlist entries, and what nothing refers to. */
    abstract void cleanup();
}
