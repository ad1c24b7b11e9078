package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a list with the engine's safety alerts of the types the filter lets through, nearest
 * first: the close list those within {@link #CLOSE_RANGE} (each to be announced once), the far list
 * those beyond it, within {@link #FAR_RANGE}. The alerts are the engine's own data: no network rule
 * applies.
 */
public class SafetyAlertDataPointProvider implements LocalDataPointManager.Provider {

    static final float CLOSE_RANGE = 1000f;
    static final float FAR_RANGE = 5000f;

    private final Engine mEngine;
    private final boolean mFar;
    private final SafetyAlertTypeFilter mFilter;

    /**
     * @param appLocaliser the localiser of the engine's texts; the squares take the alerts' texts
     *                     from the app's resources
     */
    public SafetyAlertDataPointProvider(Engine engine, IAppLocaliser appLocaliser, boolean far,
                                        SafetyAlertTypeFilter filter) {
        mEngine = engine;
        mFar = far;
        mFilter = filter;
    }

    /** An alert for an area (a zone) rather than a point. */
    public static boolean isAreaAlert(SafetyAlert.Type type) {
        return type == SafetyAlert.Type.TYPE_SCHOOL_ZONE || type == SafetyAlert.Type.TYPE_SPEED_AVERAGE;
    }

    @Override
    public ListChangeType updateList(LocalDataPointList dataPoints) {
        GPSLocation vehicle = mEngine.getLocationProvider().getLocation();
        if (vehicle == null) {
            return ListChangeType.NO_CHANGE;
        }
        List<AlertDataPoint> points = new ArrayList<AlertDataPoint>();
        try {
            for (SafetyAlert alert : mEngine.getSafetyAlertsManager().getSafetyAlerts(vehicle.getPosition(),
                    mFar ? FAR_RANGE : CLOSE_RANGE)) {
                int distance = DataPointLists.distance(vehicle.getPosition(), alert.mPosition);
                if (mFilter.isTypeEnabled(alert.mType) && (!mFar || distance > CLOSE_RANGE)
                        && points.size() < LocalDataPointManager.MAX_POINTS_PER_LIST) {
                    AlertDataPoint point = new AlertDataPoint(alert, mFar ? AlertDataPoint.NotificationType.NOT_REQUIRED
                            : AlertDataPoint.NotificationType.REQUIRED);
                    point.setDistance(distance);
                    points.add(point);
                }
            }
        } finally {
            vehicle.release();
        }
        return DataPointLists.update(dataPoints, points);
    }

    @Override
    public void stopBackgroundUpdates() {
    }

    @Override
    public boolean setNetworkUpdatingEnabled(boolean enabled) {
        return false;
    }

    @Override
    public boolean isSearchProvider() {
        return false;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public void destroy() {
    }
}
