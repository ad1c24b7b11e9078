package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stored object (a location, trip or contact) as a search result, reference counted. Its data
 * lives in its backing entity, which it gets once stored, and is read in the transaction it was
 * made in while that is open on the reading thread, else in a transaction of its own.
 */
public abstract class PersistenceSearchResult implements ISearchResult {
    static final String ATTRIBUTE_NAME_LAST_USAGE_TIME = "lastUsageTime";
    static final String ATTRIBUTE_NAME_ADDED_TO_WISHLIST_TIME = "addedToWishlistTime";

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final DataStore.Transaction mBoundTransaction;
    private BackingEntity mBackingEntity;

    PersistenceSearchResult(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
        mBackingEntity = backingEntity;
        mBoundTransaction = boundTransaction;
    }

    /** The entity that keeps the data, or null while not stored. */
    BackingEntity getBackingEntity() {
        return mBackingEntity;
    }

    BackingStore getBackingStore() {
        return mBoundTransaction.getBackingStore();
    }

    protected void assumeBackingEntity(BackingEntity backingEntity) {
        mBackingEntity = backingEntity;
    }

    /** The local ID of the backing entity. */
    public long getLocalUUID() {
        return mBackingEntity.getLocalID();
    }

    DataStore.Transaction getOperationTransaction() {
        return mBoundTransaction.isOpen() ? mBoundTransaction : getBackingStore().beginTransaction();
    }

    void closeOperationTransaction(DataStore.Transaction transaction) {
        if (transaction != mBoundTransaction) {
            transaction.accept();
            transaction.endTransaction();
        }
    }

    /** Reads everything from the backing entity that is not read yet (once stored). */
    protected final void lazyLoad() {
        if (mBackingEntity != null) {
            DataStore.Transaction transaction = getOperationTransaction();
            try {
                deepLoad(transaction);
            } finally {
                closeOperationTransaction(transaction);
            }
        }
    }

    /** Writes the data held here to the backing entity. */
    protected abstract void storeToBackingEntity(DataStore.Transaction transaction);

    /** Reads the data from the backing entity. */
    protected abstract void loadFromBackingEntity(DataStore.Transaction transaction);

    /** Reads everything there is to read, so that no later access needs the store. */
    protected abstract void deepLoad(DataStore.Transaction transaction);

    /** Called by a subclass once it holds data that it did not read from the backing entity. */
    protected void setLoadedData() {
    }

    /** Called when the last reference is released. */
    protected void fullyReleased() {
    }

    public void setPersistedName(DataStore.Transaction transaction, String newName) {
        mBackingEntity.setName(transaction, newName);
    }

    public void updateLastUsageTime(DataStore.Transaction transaction) {
        mBackingEntity.setSingularDateAttribute(transaction, ATTRIBUTE_NAME_LAST_USAGE_TIME, new Date(System.currentTimeMillis()));
    }

    public void updateLastAddedToWishlist(DataStore.Transaction transaction) {
        mBackingEntity.setSingularDateAttribute(transaction, ATTRIBUTE_NAME_ADDED_TO_WISHLIST_TIME,
                new Date(System.currentTimeMillis()));
    }

    public void addToSafe(DataStore.Transaction transaction, String safeName) {
        mBackingEntity.addToSafe(transaction, safeName);
    }

    public void removeFromSafe(DataStore.Transaction transaction, String safeName) {
        mBackingEntity.removeFromSafe(transaction, safeName);
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        if (!mRefCount.release()) {
            fullyReleased();
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }

    /** The position of getLocation. */
    @Override
    public boolean getPosition(GeographicCoord pos) {
        Location location = getLocation();
        if (location == null) {
            return false;
        }
        pos.setLatitude(location.getPosition().getLatitude());
        pos.setLongitude(location.getPosition().getLongitude());
        location.release();
        return true;
    }

    @Override
    public SearchResultType getType() {
        return SearchResultType.SEARCH_RESULT_UNDEFINED;
    }

    /** A stored object was found with no origin: 0. */
    @Override
    public int getDistanceFromOrigin() {
        return 0;
    }

    @Override
    public int getDetourDistance() {
        return 0;
    }

    @Override
    public boolean getOriginPosition(GeographicCoord pos) {
        return false;
    }

    @Override
    public List<String> getAddressLines() {
        return null;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    /** A stored object was found by no keywords: 0. */
    @Override
    public float getKeywordMatchRank() {
        return 0;
    }

    /** The ids of the POI-type-ids part (comma-separated); none without it. */
    @Override
    public List<Integer> getPOITypeIDs() {
        List<Integer> ids = new ArrayList<Integer>();
        String component = getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS);
        if (component != null) {
            for (String id : component.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Integer.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    /** The number of getLocation's keys; none without a location. */
    @Override
    public long numberOfKeys() {
        Location location = getLocation();
        if (location == null) {
            return 0;
        }
        try {
            return location.numberOfKeys();
        } finally {
            location.release();
        }
    }

    /** The key of getLocation's pairs at this index; null without a location. */
    @Override
    public String keyForIndex(long index) {
        Location location = getLocation();
        if (location == null) {
            return null;
        }
        try {
            return location.keyForIndex(index);
        } finally {
            location.release();
        }
    }

    /** The value of getLocation's pairs; null without a location. */
    @Override
    public String valueForKeyAtIndex(String key, long index) {
        Location location = getLocation();
        if (location == null) {
            return null;
        }
        try {
            return location.valueForKeyAtIndex(key, index);
        } finally {
            location.release();
        }
    }
}
