/*
 * Orders the aggregated search places by distance from the vehicle. DataPointAggregator collects
 * the points of the source lists; order() then measures each one from the engine's current
 * location and sorts the list nearest first.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The places of the search lists together (those aggregated into AGGREGATEDSEARCH), nearest to
 * the vehicle's current position first.
 */
public class AggregateSearchDataPointProvider extends DataPointAggregator {

    private final Engine mEngine;

    public AggregateSearchDataPointProvider(Engine engine, LocalDataPointManager manager) {
        super(manager, LocalDataPointManager.ListType.AGGREGATEDSEARCH);
        mEngine = engine;
    }

    @Override
    protected void order(List<LocalDataPoint> points) {
        GPSLocation vehicle = mEngine.getLocationProvider().getLocation();
        // Without a location fix, no distances are measured, and the sort uses the distances the
        // points already carry.
        if (vehicle != null) {
            for (LocalDataPoint point : points) {
                point.setDistance(DataPointLists.distance(vehicle.getPosition(), point.getPosition()));
            }
            // The location is released once every distance has been taken from its position.
            vehicle.release();
        }
        Collections.sort(points, new Comparator<LocalDataPoint>() {
            @Override
            public int compare(LocalDataPoint a, LocalDataPoint b) {
                // The result is negative when a is nearer, so the list runs nearest first; for
                // example, 120 and 450 give -330.
                return a.getDistance() - b.getDistance();
            }
        });
    }

    @Override
    public boolean isSearchProvider() {
        return true;
    }
}
