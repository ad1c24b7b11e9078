package com.quanotra.SmartEco.LocalDataPoint;

/**
 * Decides which of the places found the user wants to see, and tells its listeners when that
 * choice changes.
 */
public interface DataPointVisibilityProvider {

    /** Told when the user's choice of places to see has changed. */
    interface OnChangeListener {
        void onDataPointVisibilityChange();
    }

    boolean isDataPointVisible(SearchDataPoint searchDataPoint);

    void addChangeListener(OnChangeListener listener);
}
