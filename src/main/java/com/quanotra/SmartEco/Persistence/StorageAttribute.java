package com.quanotra.SmartEco.Persistence;

/**
 * A typed key/value of a Mapsafe item. Values are text in every type: numbers in decimal,
 * timestamps as "yyyy-MM-dd'T'HH:mm:ss.SSS" in the default time zone, binary data in Base64.
 */
public interface StorageAttribute {

    enum AttributeType {
        binary,
        number,
        text,
        timestamp
    }

    String getKey();

    String getValue();

    void setValue(DataStore.Transaction transaction, String value, AttributeType attributeType);

    String getMetadata();

    String getSourceId();

    AttributeType getAttributeType();
}
