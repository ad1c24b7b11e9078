package com.quanotra.SmartEco.Persistence;

import com.cloudmade.mapsafe.api.Geometry;

import java.util.List;

/**
 * An item of a Mapsafe store: name, object type, shape and typed attributes.
 */
public interface StorageItem {

    String getSourceId();

    long getLocalId();

    String getName();

    void setName(DataStore.Transaction transaction, String name);

    String getObjectType();

    void setObjectType(DataStore.Transaction transaction, String objectType);

    Geometry getGeometry();

    void setGeometry(DataStore.Transaction transaction, String wkt);

    void delete();

    List<StorageAttribute> findAttributesByKey(DataStore.Transaction transaction, String key);

    /** The attributes from offset on, at most limit of them (0: all). */
    List<StorageAttribute> getAttributes(DataStore.Transaction transaction, int offset, int limit);

    StorageAttribute createAttribute(DataStore.Transaction transaction, String key, String metadata,
                                     String value, StorageAttribute.AttributeType attributeType);

    void deleteAttribute(DataStore.Transaction transaction, StorageAttribute attribute);
}
