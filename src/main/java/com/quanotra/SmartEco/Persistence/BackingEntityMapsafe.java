/*
 * Backs an entity with one Mapsafe StorageItem. Name, ids and attributes pass straight to that
 * item. The position goes into the item's geometry as WKT text, which getGeoCoord parses back with
 * a regular expression. Address components are singular string attributes of the entity itself,
 * keyed by the component type's name. Safes are found by name through the backing store.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A backing entity kept as an item of the Mapsafe store. Its position is the item's shape, a WKT
 * "POINT(longitude latitude)"; its address components are text attributes named after their types.
 */
class BackingEntityMapsafe extends BackingEntity {
    /**
     * Each coordinate is any run of non-space characters, with exactly one space between them.
     * Double.parseDouble then throws on a token that is not a number.
     */
    private static final Pattern POINT = Pattern.compile("POINT\\((\\S+) (\\S+)\\)");

    private final BackingStoreMapsafe mBackingStore;
    private final StorageItem mItem;
    private final BackingAddress mAddress = new BackingAddress() {
        @Override
        String getComponent(AddressComponentType type) {
            // The read passes a null transaction down to findAttributesByKey on the item.
            return getSingularStringAttribute(null, type.name());
        }

        @Override
        void setComponent(DataStore.Transaction transaction, AddressComponentType type, String value) {
            setSingularStringAttribute(transaction, type.name(), value);
        }
    };

    BackingEntityMapsafe(BackingStoreMapsafe backingStore, StorageItem item) {
        mBackingStore = backingStore;
        mItem = item;
    }

    String getObjectType() {
        return mItem.getObjectType();
    }

    String getGeometryWKT() {
        return mItem.getGeometry().getWkt();
    }

    void setGeometryWKT(DataStore.Transaction transaction, String wkt) {
        mItem.setGeometry(transaction, wkt);
    }

    @Override
    String getEntityID() {
        return mItem.getSourceId();
    }

    @Override
    long getLocalID() {
        return mItem.getLocalId();
    }

    @Override
    String getName() {
        return mItem.getName();
    }

    @Override
    void setName(DataStore.Transaction transaction, String name) {
        mItem.setName(transaction, name);
    }

    @Override
    GeographicCoord getGeoCoord() {
        // Null or empty WKT gives no match and a null position. Group 1 holds the longitude, which
        // setGeoCoord writes first, and group 2 the latitude. For example, "POINT(2.5 48.5)"
        // becomes new GeographicCoord(48.5, 2.5).
        Matcher point = POINT.matcher((getGeometryWKT() == null) ? "" : getGeometryWKT());
        return point.matches()
                ? new GeographicCoord(Double.parseDouble(point.group(2)), Double.parseDouble(point.group(1))) : null;
    }

    @Override
    void setGeoCoord(DataStore.Transaction transaction, GeographicCoord geoCoord) {
        // A null position is stored as empty WKT, which getGeoCoord reads back as null.
        setGeometryWKT(transaction,
                (geoCoord == null) ? "" : "POINT(" + geoCoord.getLongitude() + " " + geoCoord.getLatitude() + ")");
    }

    @Override
    BackingAddress getAddress() {
        return mAddress;
    }

    /** Adds the item to the first safe of the name, which is made if there is none. */
    @Override
    void addToSafe(DataStore.Transaction transaction, String safeName) {
        for (StorageSafe safe : mBackingStore.getSafesWithName(transaction, safeName, true)) {
            safe.addItem(transaction, mItem);
            // The loop stops after the first safe, so other safes of the same name do not get the
            // item, whereas removeFromSafe removes it from every one.
            break;
        }
    }

    @Override
    void removeFromSafe(DataStore.Transaction transaction, String safeName) {
        // false asks getSafesWithName not to create a safe, so removing from a name with no safe
        // does nothing.
        for (StorageSafe safe : mBackingStore.getSafesWithName(transaction, safeName, false)) {
            safe.removeItem(transaction, mItem);
        }
    }

    @Override
    List<StorageAttribute> findAttributes(DataStore.Transaction transaction, String key) {
        return mItem.findAttributesByKey(transaction, key);
    }

    @Override
    void createAttribute(DataStore.Transaction transaction, String key, String value, StorageAttribute.AttributeType type) {
        mItem.createAttribute(transaction, key, null, value, type);
    }

    @Override
    void deleteAttribute(DataStore.Transaction transaction, StorageAttribute attribute) {
        mItem.deleteAttribute(transaction, attribute);
    }
}
