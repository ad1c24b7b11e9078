package com.quanotra.AppUtils.InAppStore.LicensingClient;

/**
 * Stand-in for the licence server client's answer to a sign-in or a new account (the licence
 * server is not reachable here): on success, the account's Magellan ID and the tokens of this
 * device and of the user.
 */
public class LicensingServerLoginResponse extends LicensingServerResponse {
    private final String mMagellanId;
    private final String mDeviceToken;
    private final String mUserToken;

    public LicensingServerLoginResponse(LicensingClientErrorCodes errorCode, String errorMessage,
                                        String magellanId, String deviceToken, String userToken) {
        super(errorCode, errorMessage);
        mMagellanId = magellanId;
        mDeviceToken = deviceToken;
        mUserToken = userToken;
    }

    public String getMagellanId() {
        return mMagellanId;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public String getUserToken() {
        return mUserToken;
    }
}
