package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills a list with the points of the lists that the manager aggregates into it, as their
 * listeners last got them, in the aggregate's order, at most
 * {@link LocalDataPointManager#MAX_POINTS_PER_LIST}. The manager updates it when a source changes,
 * so when it holds the same points their distances have changed.
 * Made after the providers of its sources have been added.
 */
abstract class DataPointAggregator implements LocalDataPointManager.Provider {

    private final LocalDataPointManager mManager;
    private final Map<String, LocalDataPointList> mSourceLists = new HashMap<String, LocalDataPointList>();
    private final Map<String, LocalDataPointListener> mSourceListeners = new HashMap<String, LocalDataPointListener>();

    DataPointAggregator(LocalDataPointManager manager, LocalDataPointManager.ListType type) {
        mManager = manager;
        Set<String> sources = manager.getProvidersToAggregate(type.toString());
        if (sources == null) {
            return;
        }
        for (final String source : sources) {
            LocalDataPointListener listener = new LocalDataPointListener() {
                @Override
                public void onChanged(LocalDataPointList newData) {
                    synchronized (DataPointAggregator.this) {
                        LocalDataPointList old = mSourceLists.put(source, new LocalDataPointList(newData));
                        if (old != null) {
                            old.release();
                        }
                    }
                }

                @Override
                public void onDistancesUpdated(LocalDataPointList newData) {
                }
            };
            mSourceListeners.put(source, listener);
            manager.addListener(listener, source);
        }
    }

    /** Puts the points in the aggregate's order. */
    protected abstract void order(List<LocalDataPoint> points);

    @Override
    public synchronized ListChangeType updateList(LocalDataPointList dataPoints) {
        List<LocalDataPoint> points = new ArrayList<LocalDataPoint>();
        for (LocalDataPointList source : mSourceLists.values()) {
            for (LocalDataPoint point : source) {
                point.retain();
                points.add(point);
            }
        }
        order(points);
        while (points.size() > LocalDataPointManager.MAX_POINTS_PER_LIST) {
            points.remove(points.size() - 1).release();
        }
        // Updated only after a source changed: the same points have moved.
        ListChangeType change = DataPointLists.update(dataPoints, points);
        return (change == ListChangeType.NO_CHANGE) ? ListChangeType.DISTANCES_UPDATED : change;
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
        return true;
    }

    @Override
    public synchronized void destroy() {
        for (Map.Entry<String, LocalDataPointListener> source : mSourceListeners.entrySet()) {
            mManager.removeListener(source.getValue(), source.getKey());
        }
        for (LocalDataPointList list : mSourceLists.values()) {
            list.release();
        }
        mSourceLists.clear();
    }
}
