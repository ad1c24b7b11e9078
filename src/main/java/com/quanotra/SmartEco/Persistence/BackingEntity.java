/*
 * Builds the storage-neutral behaviour of an entity on a few abstract primitives: find, create and
 * delete the attributes under a key. The typed singular getters and setters all go through
 * getSingularAttribute and setSingularAttribute and store text. Binary values are held as Base64
 * without line breaks, numbers as decimal text and dates in DATE_PATTERN. getAttributeSet reads a
 * key's values into a list without duplicates, which the caller edits in memory. Nothing reaches
 * storage until commitChanges matches that list against the stored attributes, in the transaction
 * it is given.
 */
package com.quanotra.SmartEco.Persistence;

import android.util.Base64;

import com.quanotra.Common.GeographicCoord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An entity of a backing store: a name, a position, an address and typed attributes, which can be
 * put in safes (named lists). A singular attribute has one value under its key; setting it to
 * null deletes it.
 */
abstract class BackingEntity {
    /** The timestamp form of storage attributes. */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /** The values under a key, as a set: changed here, written by commitChanges. */
    interface IAttributeSet {
        int getSize();

        void addItem(String value);

        void removeItem(String value);

        void clear();

        void commitChanges(DataStore.Transaction transaction);

        /** rewriteAll: every stored value is written again, in the set's order, not just the changes. */
        void commitChanges(DataStore.Transaction transaction, boolean rewriteAll);
    }

    abstract String getEntityID();

    abstract long getLocalID();

    abstract String getName();

    abstract void setName(DataStore.Transaction transaction, String name);

    /** The position, or null without one. */
    abstract GeographicCoord getGeoCoord();

    abstract void setGeoCoord(DataStore.Transaction transaction, GeographicCoord geoCoord);

    abstract BackingAddress getAddress();

    abstract void addToSafe(DataStore.Transaction transaction, String safeName);

    abstract void removeFromSafe(DataStore.Transaction transaction, String safeName);

    /** The attributes under the key, in a list of the caller's. */
    abstract List<StorageAttribute> findAttributes(DataStore.Transaction transaction, String key);

    abstract void createAttribute(DataStore.Transaction transaction, String key, String value,
                                  StorageAttribute.AttributeType type);

    abstract void deleteAttribute(DataStore.Transaction transaction, StorageAttribute attribute);

    /**
     * Only the first attribute under the key counts, so any further attributes under the same key
     * are never read here.
     */
    private String getSingularAttribute(DataStore.Transaction transaction, String key) {
        List<StorageAttribute> attributes = findAttributes(transaction, key);
        return attributes.isEmpty() ? null : attributes.get(0).getValue();
    }

    /**
     * Three cases. A null value deletes every attribute under the key, including duplicates. A
     * value with no attribute creates one. Otherwise only the first attribute is overwritten. For
     * example, if "a" and "b" are stored and "c" is set, the key then holds "c" and "b".
     */
    private void setSingularAttribute(DataStore.Transaction transaction, String key, String value,
                                      StorageAttribute.AttributeType type) {
        List<StorageAttribute> attributes = findAttributes(transaction, key);
        if (value == null) {
            for (StorageAttribute attribute : attributes) {
                deleteAttribute(transaction, attribute);
            }
        } else if (attributes.isEmpty()) {
            createAttribute(transaction, key, value, type);
        } else {
            attributes.get(0).setValue(transaction, value, type);
        }
    }

    String getSingularStringAttribute(DataStore.Transaction transaction, String key) {
        return getSingularAttribute(transaction, key);
    }

    void setSingularStringAttribute(DataStore.Transaction transaction, String key, String value) {
        setSingularAttribute(transaction, key, value, StorageAttribute.AttributeType.text);
    }

    byte[] getSingularBinaryAttribute(DataStore.Transaction transaction, String key) {
        String value = getSingularAttribute(transaction, key);
        // NO_WRAP on both sides keeps the stored text a single line and lets it decode back to the
        // same bytes.
        return (value == null) ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    void setSingularBinaryAttribute(DataStore.Transaction transaction, String key, byte[] value) {
        setSingularAttribute(transaction, key, (value == null) ? null : Base64.encodeToString(value, Base64.NO_WRAP),
                StorageAttribute.AttributeType.binary);
    }

    Integer getSingularNumberAttribute(DataStore.Transaction transaction, String key) {
        String value = getSingularAttribute(transaction, key);
        // Text that is not a decimal integer makes Integer.valueOf throw NumberFormatException
        // rather than return null.
        return (value == null) ? null : Integer.valueOf(value);
    }

    /**
     * The value is a primitive int and never null, so this setter only creates or overwrites and
     * never deletes.
     */
    void setSingularNumberAttribute(DataStore.Transaction transaction, String key, int value) {
        setSingularAttribute(transaction, key, Integer.toString(value), StorageAttribute.AttributeType.number);
    }

    /** Null without the attribute, or when its value is no timestamp. */
    Date getSingularDateAttribute(DataStore.Transaction transaction, String key) {
        String value = getSingularAttribute(transaction, key);
        try {
            // The pattern has no time zone, so parsing and formatting both use the default time
            // zone. Locale.US keeps the digits and separators fixed whatever the device locale is.
            return (value == null) ? null : new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    void setSingularDateAttribute(DataStore.Transaction transaction, String key, Date value) {
        setSingularAttribute(transaction, key,
                (value == null) ? null : new SimpleDateFormat(DATE_PATTERN, Locale.US).format(value),
                StorageAttribute.AttributeType.timestamp);
    }

    IAttributeSet getAttributeSet(DataStore.Transaction transaction, final String key) {
        // Duplicate stored values collapse here, and first-seen order is kept: stored "x", "y",
        // "x" gives the list [x, y].
        final List<String> values = new ArrayList<String>();
        for (StorageAttribute attribute : findAttributes(transaction, key)) {
            if (!values.contains(attribute.getValue())) {
                values.add(attribute.getValue());
            }
        }
        return new IAttributeSet() {
            @Override
            public int getSize() {
                return values.size();
            }

            @Override
            public void addItem(String value) {
                // A value already present is ignored, so the list stays free of duplicates and
                // each value is created at most once on commit.
                if (!values.contains(value)) {
                    values.add(value);
                }
            }

            @Override
            public void removeItem(String value) {
                values.remove(value);
            }

            @Override
            public void clear() {
                values.clear();
            }

            @Override
            public void commitChanges(DataStore.Transaction transaction) {
                commitChanges(transaction, false);
            }

            @Override
            public void commitChanges(DataStore.Transaction transaction, boolean rewriteAll) {
                // kept holds the values that one stored attribute already covers. A stored
                // attribute is deleted when rewriteAll is set, when its value left the list, or
                // when it repeats a kept value. Each list value not kept is then created as a text
                // attribute. For example, stored [x, y, x] with list [x, z]: the first x is kept,
                // y and the second x are deleted, and z is created. With rewriteAll, all three are
                // deleted and x and z are created again.
                List<String> kept = new ArrayList<String>();
                for (StorageAttribute attribute : findAttributes(transaction, key)) {
                    if (rewriteAll || !values.contains(attribute.getValue()) || kept.contains(attribute.getValue())) {
                        deleteAttribute(transaction, attribute);
                    } else {
                        kept.add(attribute.getValue());
                    }
                }
                for (String value : values) {
                    if (!kept.contains(value)) {
                        createAttribute(transaction, key, value, StorageAttribute.AttributeType.text);
                    }
                }
            }
        };
    }
}
