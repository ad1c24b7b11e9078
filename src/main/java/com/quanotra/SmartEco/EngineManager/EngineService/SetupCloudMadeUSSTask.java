package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.Context;
import android.os.AsyncTask;

import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Sets the CloudMade user storage service up once the user has registered: fetches the device's
 * token (through the engine service parameters, which keep it) into the CloudMade configuration.
 */
public class SetupCloudMadeUSSTask extends AsyncTask<Void, Void, String> {

    private static final String LOG_TAG = "SetupCloudMadeUSSTask";

    /** @param context the app's (the parameters come with the app) */
    public SetupCloudMadeUSSTask(Context context) {
    }

    @Override
    protected String doInBackground(Void... params) {
        final EngineServiceParameters parameters = EngineServiceParameters.getInstance();
        if (parameters == null || parameters.getCloudMadeConfig() == null) {
            return null;
        }
        try {
            return parameters.fetchCloudMadeDeviceToken();
        } catch (IllegalStateException e) {
            Logger.w(LOG_TAG, "CloudMade is not configured: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String token) {
        final EngineServiceParameters parameters = EngineServiceParameters.getInstance();
        final CloudMadeConfig config = parameters == null ? null : parameters.getCloudMadeConfig();
        if (token != null && config != null) {
            config.mDeviceToken = token;
        }
    }
}
