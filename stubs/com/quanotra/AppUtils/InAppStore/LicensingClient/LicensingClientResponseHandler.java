package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * Stand-in for the licence server client's callbacks (the licence server is not reachable here):
 * each request's answer, or a failure to reach the server. Called on the main thread.
 */
public interface LicensingClientResponseHandler {

    /** The answer to a sign-in or a new account. */
    void onLicensingServerLoginResponse(LicensingServerLoginResponse response);

    void onLicensingServerAddPurchaseResponse(LicensingServerAddPurchaseResponse response);

    void onLicensingServerLicensesResponse(LicensingServerLicensesResponse response);

    /** The server could not be reached or gave no answer. */
    void onLicensingServerError();
}
