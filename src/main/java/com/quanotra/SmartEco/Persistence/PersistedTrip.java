package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;

/**
 * A trip through stored locations in order, kept in the "waypoints" attribute as their entity IDs
 * (each followed by its object type). As a search result it stands for its destination.
 */
public class PersistedTrip extends PersistenceAddressedResult {
    /** A trip kept by the user, or one travelled recently. */
    public enum TripType {
        Trip,
        RecentTrip
    }

    private static final String ATTRIBUTE_NAME_WAYPOINTS = "waypoints";

    private PersistedLocation[] mLocations;

    PersistedTrip(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
        super(backingEntity, boundTransaction);
    }

    /** Makes this an unnamed trip through the locations, taking over the caller's references. */
    void setLoadedData(PersistedLocation[] locations) {
        setStoredAddressComponents(new MutableAddressComponents());
        mLocations = locations;
        setLoadedData();
    }

    private PersistedLocation[] locations() {
        if (mLocations == null) {
            DataStore.Transaction transaction = getOperationTransaction();
            try {
                loadFromBackingEntity(transaction);
            } finally {
                closeOperationTransaction(transaction);
            }
        }
        return mLocations;
    }

    /** The locations in order, each retained for the caller. */
    public PersistedLocation[] getLocations() {
        PersistedLocation[] locations = locations().clone();
        for (PersistedLocation location : locations) {
            location.retain();
        }
        return locations;
    }

    public int getLocationCount() {
        return locations().length;
    }

    /** The stored form of the waypoints: entity ID and object type of each, separated by spaces. */
    String getCombinedLocationString() {
        StringBuilder combined = new StringBuilder();
        for (PersistedLocation location : locations()) {
            combined.append((combined.length() == 0) ? "" : " ").append(location.getBackingEntity().getEntityID())
                    .append(' ').append(BackingStore.OBJECT_TYPE_LOCATION);
        }
        return combined.toString();
    }

    /** The destination's Location, retained for the caller, or null without locations. */
    @Override
    public Location getLocation() {
        PersistedLocation[] locations = locations();
        return (locations.length == 0) ? null : locations[locations.length - 1].getLocation();
    }

    @Override
    protected void storeToBackingEntity(DataStore.Transaction transaction) {
        getBackingEntity().setSingularStringAttribute(transaction, ATTRIBUTE_NAME_WAYPOINTS, getCombinedLocationString());
        for (PersistedLocation location : locations()) {
            location.addBacklink(transaction, this);
        }
    }

    @Override
    protected void loadFromBackingEntity(DataStore.Transaction transaction) {
        releaseLocations();
        mLocations = loadLinkedLocations(transaction, ATTRIBUTE_NAME_WAYPOINTS);
    }

    @Override
    protected void deepLoad(DataStore.Transaction transaction) {
        loadFromBackingEntity(transaction);
    }

    @Override
    protected void fullyReleased() {
        releaseLocations();
        super.fullyReleased();
    }

    private void releaseLocations() {
        if (mLocations != null) {
            for (PersistedLocation location : mLocations) {
                location.release();
            }
            mLocations = null;
        }
    }
}
