package com.quanotra.SmartEco.CloudMade;

/**
 * The token that gives access to a user's Mapsafe data, with the provider that issued it.
 */
public class MapsafeAccessToken {

    private final String mProvider;
    private final String mToken;

    public MapsafeAccessToken(String provider, String token) {
        mProvider = provider;
        mToken = token;
    }

    public String getProvider() {
        return mProvider;
    }

    public String getToken() {
        return mToken;
    }
}
