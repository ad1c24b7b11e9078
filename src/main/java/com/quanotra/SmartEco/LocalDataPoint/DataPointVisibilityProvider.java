package com.quanotra.SmartEco.LocalDataPoint;

/**
 * Decides which of the places found the user wants to see.
 */
public interface DataPointVisibilityProvider {

    boolean isDataPointVisible(SearchDataPoint searchDataPoint);
}
