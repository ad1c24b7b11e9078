package com.quanotra.EML.SmartData;

/**
 * Stand-in for the native navigation engine's SmartDataAttributeTypes: the values that usage events
 * are recorded with.
 */
public final class SmartDataAttributeTypes {

    /** What a search was made around. */
    public enum SearchLocationReferences {
        SEARCH_LOC_REF_NEARBY
    }

    private SmartDataAttributeTypes() {
    }
}
