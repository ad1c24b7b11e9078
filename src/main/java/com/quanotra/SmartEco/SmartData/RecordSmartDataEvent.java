package com.quanotra.SmartEco.SmartData;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.SmartEco.UI.RolodexListener;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Records the user's interactions for the usage statistics. There is no statistics server to send
 * them to: each event, with the engine's position, goes to the log.
 */
public final class RecordSmartDataEvent {

    private static final String LOG_TAG = "SmartData";

    private RecordSmartDataEvent() {
    }

    /** The user tapped or rolled a square (the provider of the data point it then showed). */
    public static void recordSquareInteractionEvent(Engine engine, String squareName, String providerName,
                                                    RolodexListener.RolodexMotion motion) {
        String position = "unknown";
        GPSLocation location = (engine == null) ? null : engine.getLocationProvider().getLocation();
        if (location != null) {
            position = location.getPosition().getLatitude() + "," + location.getPosition().getLongitude();
            location.release();
        }
        Logger.i(LOG_TAG, "square event: " + motion + " on " + squareName + " (" + providerName + ") at " + position);
    }
}
