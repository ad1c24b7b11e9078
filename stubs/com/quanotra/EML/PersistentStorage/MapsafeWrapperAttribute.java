package com.quanotra.EML.PersistentStorage;

/**
 * Stand-in for the engine's MapsafeWrapperAttribute: one key/value of a stored item, its value in
 * stored form and its type ("text", "number", "timestamp" or "binary"). mId is "" until stored.
 */
public class MapsafeWrapperAttribute {

    public String mId;
    public String mKey;
    public String mMetadata;
    public String mValue;
    public String mValueType;
}
