package com.quanotra.SmartEco.Persistence;

import android.content.Context;

import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The app's saved data: locations in named lists (safes such as "Temporary" and
 * "RecentlySelected"), the active route and the shared route. Every access runs in a transaction
 * from beginTransaction.
 */
public class DataStore {
    /** The safe that holds the shared route's item. */
    static final String SHARED_ROUTE_SAFE_NAME = "DistributedRoute";

    /** Names a location that has no name of its own. */
    public interface IDefaultLocationNameBuilder {
        String getDefaultLocationName(Location location);
    }

    /**
     * A unit of work on the store. Its changes are kept only when it is accepted before it is
     * ended; transactions nest, and one that is not accepted undoes the outermost.
     */
    public static class Transaction {
        private final BackingStore mBackingStore;
        private final Thread mThread = Thread.currentThread();
        private boolean mAccepted;
        private boolean mEnded;

        Transaction(BackingStore backingStore) {
            mBackingStore = backingStore;
            backingStore.mTransactionLock.lock();
            backingStore.startTransaction();
        }

        public void accept() {
            mAccepted = true;
        }

        public void endTransaction() {
            mEnded = true;
            try {
                if (mAccepted) {
                    mBackingStore.commitTransaction();
                } else {
                    mBackingStore.rollbackTransaction();
                }
            } finally {
                mBackingStore.mTransactionLock.unlock();
            }
        }

        BackingStore getBackingStore() {
            return mBackingStore;
        }

        /** True until ended, on the thread that began it. */
        boolean isOpen() {
            return !mEnded && (mThread == Thread.currentThread());
        }
    }

    /** What runQuery is to find. */
    public static class Query {
        public enum DefaultSearchMode {
            IncludeByDefault,
            ExcludeByDefault
        }

        public enum IncludedResultTypes {
            ResultTypeLocation,
            ResultTypeLocationReminder,
            ResultTypeTrip,
            ResultTypeContact
        }

        public enum SortOrder {
            Unsorted,
            SortByName,
            SortByLastUsage,
            SortByLastAddedToWishlistDesc
        }

        /**
         * IncludeByDefault: every result but those in the safes named in mNameExceptions;
         * ExcludeByDefault: only those in them.
         */
        public DefaultSearchMode mDefaultSearchMode = DefaultSearchMode.IncludeByDefault;
        public Set<String> mNameExceptions = new TreeSet<String>();
        public EnumSet<IncludedResultTypes> mIncludedResultTypes = EnumSet.noneOf(IncludedResultTypes.class);
        public SortOrder mSortOrder = SortOrder.Unsorted;
        /** The most results that a raw-query store gives (0: all). */
        public int mLimit;
    }

    /** Orders results by name, ignoring case. */
    static class EntityNameSorter implements Comparator<PersistenceSearchResult> {
        @Override
        public int compare(PersistenceSearchResult a, PersistenceSearchResult b) {
            return String.CASE_INSENSITIVE_ORDER.compare(nonNull(a.getName()), nonNull(b.getName()));
        }

        private static String nonNull(String name) {
            return (name == null) ? "" : name;
        }
    }

    /** Orders results by a date attribute, latest first; those without it come last. */
    private static class DateAttributeSorter implements Comparator<PersistenceSearchResult> {
        private final Transaction mTransaction;
        private final String mKey;

        DateAttributeSorter(Transaction transaction, String key) {
            mTransaction = transaction;
            mKey = key;
        }

        @Override
        public int compare(PersistenceSearchResult a, PersistenceSearchResult b) {
            return Long.compare(time(b), time(a));
        }

        private long time(PersistenceSearchResult result) {
            Date date = result.getBackingEntity().getSingularDateAttribute(mTransaction, mKey);
            return (date == null) ? Long.MIN_VALUE : date.getTime();
        }
    }

    static class EntityUsageTimeSorter extends DateAttributeSorter {
        EntityUsageTimeSorter(Transaction transaction) {
            super(transaction, PersistenceSearchResult.ATTRIBUTE_NAME_LAST_USAGE_TIME);
        }
    }

    static class EntityAddedTimeSorter extends DateAttributeSorter {
        EntityAddedTimeSorter(Transaction transaction) {
            super(transaction, PersistenceSearchResult.ATTRIBUTE_NAME_ADDED_TO_WISHLIST_TIME);
        }
    }

    private final BackingStore mBackingStore;

    /**
     * The store kept by the Mapsafe of cmResources. locationResolver makes the Locations of stored
     * places, defaultLocationNameBuilder names those saved without a name.
     */
    public DataStore(Context context, CloudMadeResources cmResources, LocationResolver locationResolver,
                     IDefaultLocationNameBuilder defaultLocationNameBuilder) {
        mBackingStore = new BackingStoreMapsafe(context, cmResources, locationResolver, defaultLocationNameBuilder);
    }

    /** The type that the location's search-result-type component names (undefined without one). */
    public static SearchResultType getDefaultSearchResultType(Location location) {
        return PersistedLocation.stringToSearchResultType(
                location.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE));
    }

    public Transaction beginTransaction() {
        return mBackingStore.beginTransaction();
    }

    /**
     * Stores the location, or finds the same place stored already, and puts it in the named safe.
     * name, unless null, replaces the location's name. The caller releases the result.
     */
    public PersistedLocation storeLocation(Transaction transaction, Location location, SearchResultType searchResultType,
                                           String providerName, String safeName, String name) {
        PersistedLocation persistedLocation = mBackingStore.getPersistedLocation(transaction, location, searchResultType,
                providerName, name);
        persistedLocation.addToSafe(transaction, safeName);
        return persistedLocation;
    }

    /** The results that the query asks for, in its order; the caller releases the list. */
    public ISearchResultList runQuery(Transaction transaction, Query query) {
        return mBackingStore.runQuery(transaction, query);
    }

    /** Takes every item out of the safes of this name. */
    public void clearSafe(Transaction transaction, String safeName) {
        mBackingStore.clearSafe(transaction, safeName);
    }

    public void renameSafes(Transaction transaction, String oldName, String newName) {
        mBackingStore.renameSafes(transaction, oldName, newName);
    }

    /** Stores the route being driven, through the waypoints in order. */
    public void setStoredActiveRoute(Transaction transaction, Location[] waypoints, int completedWaypoints,
                                     String pathWKT, RouteUserPreferences.Preset preset) {
        PersistedTrip destinations = mBackingStore.getPersistedTrip(transaction, waypoints);
        try {
            mBackingStore.setPersistedActiveRoute(transaction,
                    new PersistedActiveRoute(completedWaypoints, destinations, pathWKT, preset, 0));
        } finally {
            destinations.release();
        }
    }

    /** The route being driven, or null; the caller releases its mDestinations. */
    public PersistedActiveRoute getStoredActiveRoute(Transaction transaction) {
        return mBackingStore.getPersistedActiveRoute(transaction);
    }

    /** Stores the shared route, through the waypoints in order, each with its flag. */
    public void setStoredSharedRoute(Transaction transaction, Location[] waypoints, int[] waypointFlags,
                                     int completedWaypoints, String pathWKT, RouteUserPreferences.Preset preset,
                                     int sequenceNumber, long updateTime) {
        PersistedTrip destinations = mBackingStore.getPersistedTrip(transaction, waypoints);
        try {
            mBackingStore.setPersistedSharedRoute(transaction, new PersistedActiveRoute(completedWaypoints, destinations,
                    waypointFlags, pathWKT, preset, sequenceNumber, updateTime), SHARED_ROUTE_SAFE_NAME);
        } finally {
            destinations.release();
        }
    }

    /** The shared route, or null; the caller releases its mDestinations. */
    public PersistedActiveRoute getStoredSharedRoute(Transaction transaction) {
        return mBackingStore.getPersistedSharedRoute(transaction);
    }
}
