package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * Stand-in for the licence server client's answer to a request (the licence server is not
 * reachable here): its result code and the server's message.
 */
public class LicensingServerResponse {
    private final LicensingClientErrorCodes mErrorCode;
    private final String mErrorMessage;

    public LicensingServerResponse(LicensingClientErrorCodes errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public LicensingClientErrorCodes getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
