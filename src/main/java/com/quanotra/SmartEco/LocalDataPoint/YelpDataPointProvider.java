package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;

/**
 * Yelp's places around the vehicle: those with a rating that the user wants to see.
 */
public class YelpDataPointProvider extends SearchDataPointProvider {

    private final DataPointVisibilityProvider mVisibilityProvider;

    public YelpDataPointProvider(Engine engine, DoughnutSearchParameters parameters,
                                 DataPointVisibilityProvider visibilityProvider) {
        super(engine, parameters, "Yelp", LocalDataPointManager.PointType.YELP);
        mVisibilityProvider = visibilityProvider;
    }

    @Override
    protected boolean accept(SearchDataPoint point) {
        return point.doesKeyExist("rating") && mVisibilityProvider.isDataPointVisible(point);
    }
}
