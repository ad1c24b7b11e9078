package com.quanotra.EML.PersistentStorage;

/**
 * Stand-in for the engine's MapsafeWrapperItem: a stored item's own fields; its attributes are
 * read and written on their own. mId (the source ID) is "" until stored.
 */
public class MapsafeWrapperItem {

    public String mId = "";
    public long mLocalId;
    public String mName;
    public String mDescription;
    public String mObjectType;
    /** The item's shape as WKT text; a "POINT(lon lat)" places it for proximity searches. */
    public String mWkt;
}
