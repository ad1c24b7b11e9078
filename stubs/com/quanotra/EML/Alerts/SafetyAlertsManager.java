package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapData;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for the native navigation engine's SafetyAlertsManager: the safety alerts of the map
 * data near a position (an alert's id is its place in the map data), of the types whose updates
 * the app has turned on (none at first). There is no speech: queued audio alerts go to the log.
 */
public class SafetyAlertsManager {

    private static final String LOG_TAG = "SafetyAlertsManager";

    private final MapData mMapData;
    private final EnumSet<SafetyAlert.Type> mEnabledTypes = EnumSet.noneOf(SafetyAlert.Type.class);

    public SafetyAlertsManager(MapData mapData) {
        mMapData = mapData;
    }

    /** Metres between two positions. */
    public static float distance(GeographicCoord from, GeographicCoord to) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(),
                to.getLongitude(), results);
        return results[0];
    }

    /** Turns the updates of an alert type on or off. */
    public synchronized void enableUpdateByProvider(SafetyAlert.Type type, boolean enabled) {
        if (enabled) {
            mEnabledTypes.add(type);
        } else {
            mEnabledTypes.remove(type);
        }
    }

    /** The alerts of the turned-on types within radius metres of the position, nearest first. */
    public synchronized List<SafetyAlert> getSafetyAlerts(final GeographicCoord position, float radius) {
        List<SafetyAlert> alerts = new ArrayList<SafetyAlert>();
        for (int i = 0; i < mMapData.mAlerts.size(); i++) {
            MapData.Alert alert = mMapData.mAlerts.get(i);
            if (mEnabledTypes.contains(alert.mType) && distance(position, alert.mPosition) <= radius) {
                alerts.add(new SafetyAlert(i, alert.mType, alert.mPosition, alert.mSpeedLimit));
            }
        }
        Collections.sort(alerts, new Comparator<SafetyAlert>() {
            @Override
            public int compare(SafetyAlert a, SafetyAlert b) {
                return Float.compare(distance(position, a.mPosition), distance(position, b.mPosition));
            }
        });
        return alerts;
    }

    public void queueAudioAlert(long alertID, boolean speakSpeed, boolean gongFirst) {
        Logger.i(LOG_TAG, "audio alert " + alertID + " queued (speed " + speakSpeed + ", gong " + gongFirst + ")");
    }

    public void cancelQueuedAudioAlert(long alertID) {
        Logger.i(LOG_TAG, "audio alert " + alertID + " cancelled");
    }
}
