package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fills a list with the traffic events that the engine's traffic manager holds within
 * {@link #RANGE} of the vehicle, nearest first. The traffic manager fetches them as its updater
 * (and {@link #doFullUpdate()}) has it; its network rules apply there.
 */
public class TrafficDataPointProvider implements LocalDataPointManager.Provider {

    static final float RANGE = 10000f;

    private final Engine mEngine;

    /**
     * @param appLocaliser the localiser of the engine's texts; the events carry their descriptions
     */
    public TrafficDataPointProvider(Engine engine, IAppLocaliser appLocaliser) {
        mEngine = engine;
    }

    /** Has the traffic manager fetch the events around the vehicle now. */
    public void doFullUpdate() {
        GPSLocation vehicle = mEngine.getLocationProvider().getLocation();
        if (vehicle != null) {
            mEngine.getTrafficManager().update(vehicle.getPosition());
            vehicle.release();
        }
    }

    @Override
    public ListChangeType updateList(LocalDataPointList dataPoints) {
        GPSLocation vehicle = mEngine.getLocationProvider().getLocation();
        if (vehicle == null) {
            return ListChangeType.NO_CHANGE;
        }
        List<AlertDataPoint> points = new ArrayList<AlertDataPoint>();
        try {
            for (TrafficEvent event : mEngine.getTrafficManager().getTrafficEvents()) {
                int distance = DataPointLists.distance(vehicle.getPosition(), event.mPosition);
                if (distance <= RANGE) {
                    AlertDataPoint point = new AlertDataPoint(event);
                    point.setDistance(distance);
                    points.add(point);
                }
            }
        } finally {
            vehicle.release();
        }
        Collections.sort(points, new Comparator<AlertDataPoint>() {
            @Override
            public int compare(AlertDataPoint a, AlertDataPoint b) {
                return a.getDistance() - b.getDistance();
            }
        });
        while (points.size() > LocalDataPointManager.MAX_POINTS_PER_LIST) {
            points.remove(points.size() - 1).release();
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
