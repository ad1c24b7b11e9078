package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;

import java.util.ArrayList;
import java.util.List;

/**
 * How the providers bring a list up to date.
 */
final class DataPointLists {

    private DataPointLists() {
    }

    /**
     * Makes the list hold the points, in their order, and clears its error. A point that is the
     * same as one the list holds is kept as the list's object (so what the listeners hold and have
     * marked stays), taking the new distance. Takes over the caller's reference on each point.
     *
     * @return NO_CHANGE, DISTANCES_UPDATED when only distances changed, else LIST_CHANGED
     */
    static ListChangeType update(LocalDataPointList list, List<? extends LocalDataPoint> points) {
        List<LocalDataPoint> updated = new ArrayList<LocalDataPoint>();
        boolean moved = false;
        for (LocalDataPoint point : points) {
            LocalDataPoint old = null;
            for (LocalDataPoint candidate : list) {
                if (candidate.isSameAs(point)) {
                    old = candidate;
                    break;
                }
            }
            if (old == null) {
                updated.add(point);
            } else {
                moved |= (old.getDistance() != point.getDistance());
                old.setDistance(point.getDistance());
                old.retain();
                updated.add(old);
                point.release();
            }
        }
        boolean same = !list.hasError() && updated.equals(list);
        list.setError(false);
        if (!same) {
            list.release();
            list.addAll(updated);
        }
        for (LocalDataPoint point : updated) {
            point.release();
        }
        return !same ? ListChangeType.LIST_CHANGED : (moved ? ListChangeType.DISTANCES_UPDATED : ListChangeType.NO_CHANGE);
    }

    /** Metres between the points, rounded. */
    static int distance(com.quanotra.Common.GeographicCoord from, com.quanotra.Common.GeographicCoord to) {
        return Math.round(DoughnutSearchParameters.distanceAndBearing(from, to)[0]);
    }
}
