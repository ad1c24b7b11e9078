package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fills a list with the places that an online place provider (the engine's CloudMade search, asked
 * for the provider by name) finds in the doughnut around the vehicle, nearest first, at most
 * {@link LocalDataPointManager#MAX_POINTS_PER_LIST}. Each update searches again; minimizing data
 * usage, it searches again only once the vehicle has moved the doughnut's new-search distance, and
 * in between updates the distances once it has moved the distance-update distance (a list cleared
 * meanwhile is searched again at its next update). Without the
 * network it may use, the list is emptied and marked in error. The search runs within the update,
 * so nothing runs in the background.
 */
public abstract class SearchDataPointProvider implements LocalDataPointManager.Provider {

    private static final String LOG_TAG = "SearchDataPointProvider";
    private static final int MAX_RESULTS = 50;
    private static final long SEARCH_TIMEOUT_SECONDS = 30;

    protected final Engine mEngine;
    private final DoughnutSearchParameters mParameters;
    private final String mProviderName;
    private final LocalDataPointManager.PointType mPointType;
    private volatile boolean mNetworkUpdatingEnabled = true;
    private volatile boolean mMinimizeDataUsage;
    private GeographicCoord mSearchPosition;
    private GeographicCoord mDistancesPosition;
    /** How many points the last search left on the list; a list cleared since is searched again. */
    private int mListedCount;

    protected SearchDataPointProvider(Engine engine, DoughnutSearchParameters parameters, String providerName,
                                      LocalDataPointManager.PointType pointType) {
        mEngine = engine;
        mParameters = parameters;
        mProviderName = providerName;
        mPointType = pointType;
    }

    public void setMinimizeDataUsage(boolean minimizeDataUsage) {
        mMinimizeDataUsage = minimizeDataUsage;
    }

    /** Whether a place found belongs on the list. */
    protected abstract boolean accept(SearchDataPoint point);

    /** What the provider is asked besides its name. */
    protected void addConstraints(MutableKeyValuePairs constraints) {
    }

    /** Orders the places (found nearest first). */
    protected void arrange(List<SearchDataPoint> points) {
    }

    @Override
    public ListChangeType updateList(LocalDataPointList dataPoints) {
        if (!mNetworkUpdatingEnabled) {
            if (dataPoints.hasError()) {
                return ListChangeType.NO_CHANGE;
            }
            dataPoints.release();
            dataPoints.setError(true);
            mSearchPosition = null;
            return ListChangeType.LIST_ERROR;
        }
        GPSLocation vehicle = mEngine.getLocationProvider().getLocation();
        if (vehicle == null) {
            return ListChangeType.NO_CHANGE;
        }
        try {
            GeographicCoord position = vehicle.getPosition();
            if (mMinimizeDataUsage && mSearchPosition != null && dataPoints.size() == mListedCount
                    && DataPointLists.distance(mSearchPosition, position) < mParameters.mNewSearchDistance) {
                if (DataPointLists.distance(mDistancesPosition, position) < mParameters.mDistanceUpdateDistance) {
                    return ListChangeType.NO_CHANGE;
                }
                mDistancesPosition = position;
                for (LocalDataPoint point : dataPoints) {
                    point.setDistance(DataPointLists.distance(position, point.getPosition()));
                }
                return ListChangeType.DISTANCES_UPDATED;
            }
            List<SearchDataPoint> points = search(vehicle);
            if (points == null) {
                return ListChangeType.NO_CHANGE;
            }
            mSearchPosition = position;
            mDistancesPosition = position;
            ListChangeType change = DataPointLists.update(dataPoints, points);
            mListedCount = dataPoints.size();
            return change;
        } finally {
            vehicle.release();
        }
    }

    /** The places found around the vehicle, in order; null when the search did not complete. */
    private List<SearchDataPoint> search(GPSLocation vehicle) {
        final GeographicCoord position = vehicle.getPosition();
        MutableKeyValuePairs constraints = MutableKeyValuePairs.create();
        constraints.addValueForKey(mProviderName, "provider");
        addConstraints(constraints);
        SearchHandle search = mEngine.getCloudMadeSearchFactory().createKeywordSearch(position, "", MAX_RESULTS,
                constraints, Collections.<SearchResult>emptyList(), true);
        constraints.release();
        final List<SearchResult> results = new ArrayList<SearchResult>();
        final CountDownLatch completed = new CountDownLatch(1);
        try {
            search.start(new SearchHandle.ISearchListener() {
                @Override
                public void onSearchProgress(SearchProgress progress, float radius, SearchResultList found) {
                    if (progress == SearchProgress.SearchProgressCompleted) {
                        for (int i = 0; i < found.getResultCount(); i++) {
                            results.add(found.getResultItem(i));
                        }
                        completed.countDown();
                    }
                }
            });
            if (!completed.await(SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                search.abort();
                Logger.w(LOG_TAG, mProviderName + " search did not complete");
                return null;
            }
        } catch (InterruptedException e) {
            search.abort();
            Thread.currentThread().interrupt();
            return null;
        } finally {
            search.release();
        }

        List<SearchDataPoint> points = new ArrayList<SearchDataPoint>();
        for (SearchResult result : results) {
            SearchDataPoint point = new SearchDataPoint(result, mPointType);
            result.release();
            point.setDistance(DataPointLists.distance(position, point.getPosition()));
            if (mParameters.contains(vehicle, point.getPosition()) && accept(point)) {
                points.add(point);
            } else {
                point.release();
            }
        }
        Collections.sort(points, new Comparator<SearchDataPoint>() {
            @Override
            public int compare(SearchDataPoint a, SearchDataPoint b) {
                return a.getDistance() - b.getDistance();
            }
        });
        arrange(points);
        while (points.size() > LocalDataPointManager.MAX_POINTS_PER_LIST) {
            points.remove(points.size() - 1).release();
        }
        return points;
    }

    @Override
    public void stopBackgroundUpdates() {
    }

    /** True when this changes it, so that the list is brought up to date at once. */
    @Override
    public boolean setNetworkUpdatingEnabled(boolean enabled) {
        boolean changed = (mNetworkUpdatingEnabled != enabled);
        mNetworkUpdatingEnabled = enabled;
        return changed;
    }

    @Override
    public boolean isSearchProvider() {
        return true;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    @Override
    public void destroy() {
    }
}
