package com.quanotra.SmartEco.CloudMade;

import android.net.Uri;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * CloudMade's user storage service (USS): a device's token for the CloudMade services, asked of the
 * service at the CloudMade server that servers.xml names (the geocoding server), path
 * {@link #DEVICE_TOKEN_PATH}, which answers with the token as its body.
 */
public final class USSUtils {

    private static final String LOG_TAG = "USSUtils";
    static final String DEVICE_TOKEN_PATH = "/uss/device_token";

    private USSUtils() {
    }

    /** @return the device's token, or null when the service cannot give one */
    public static String getDeviceToken(String deviceId, String apiKey) {
        final String server = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.GeocodingServer);
        if (server == null || deviceId == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            final String url = server + DEVICE_TOKEN_PATH + "?device_id=" + Uri.encode(deviceId)
                    + "&api_key=" + Uri.encode(apiKey == null ? "" : apiKey);
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                final String token = reader.readLine();
                return token == null || token.trim().isEmpty() ? null : token.trim();
            }
        } catch (IOException e) {
            Logger.w(LOG_TAG, "No device token: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
