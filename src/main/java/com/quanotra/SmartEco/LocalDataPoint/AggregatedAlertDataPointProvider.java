/*
 * Orders the combined alert points nearest first; DataPointAggregator gathers and trims them, and
 * this class only sorts.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The traffic events and close safety alerts together (the lists aggregated into
 * AGGREGATEDALERT), nearest first.
 */
public class AggregatedAlertDataPointProvider extends DataPointAggregator {

    public AggregatedAlertDataPointProvider(LocalDataPointManager manager) {
        super(manager, LocalDataPointManager.ListType.AGGREGATEDALERT);
    }

    @Override
    protected void order(List<LocalDataPoint> points) {
        // No distance is measured here: each point keeps the distance its source list set, so a
        // point at 300 comes before one at 800.
        Collections.sort(points, new Comparator<LocalDataPoint>() {
            @Override
            public int compare(LocalDataPoint a, LocalDataPoint b) {
                return a.getDistance() - b.getDistance();
            }
        });
    }
}
