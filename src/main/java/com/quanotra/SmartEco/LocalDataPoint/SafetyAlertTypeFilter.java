package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Alerts.SafetyAlert;

/**
 * Decides which types of safety alert are shown and announced; all of them can be turned off at once.
 */
public interface SafetyAlertTypeFilter {

    boolean isTypeEnabled(SafetyAlert.Type type);

    /** Off, no type is enabled. */
    void setEnabled(boolean enabled);
}
