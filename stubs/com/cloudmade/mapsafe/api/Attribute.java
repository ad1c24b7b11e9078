package com.cloudmade.mapsafe.api;

/**
 * Stand-in for CloudMade's Mapsafe Attribute: a typed key/value on an item.
 */
public interface Attribute {

    enum AttributeType {
        binary,
        number,
        text,
        timestamp
    }

    AttributeType getAttributeType();

    String getKey();

    String getMetadata();

    String getSourceId();

    String getValue();
}
