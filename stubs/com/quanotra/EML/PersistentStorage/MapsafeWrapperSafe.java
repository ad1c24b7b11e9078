package com.quanotra.EML.PersistentStorage;

/**
 * Stand-in for the engine's MapsafeWrapperSafe: a named list of items. mId is "" until stored.
 */
public class MapsafeWrapperSafe {

    public String mId = "";
    public String mName;
    public String mDescription;
}
