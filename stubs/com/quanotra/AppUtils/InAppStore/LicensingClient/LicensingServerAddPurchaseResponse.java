package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * Stand-in for the licence server client's answer to a purchase sent to it (the licence server is
 * not reachable here).
 */
public class LicensingServerAddPurchaseResponse extends LicensingServerResponse {
    public LicensingServerAddPurchaseResponse(LicensingClientErrorCodes errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
