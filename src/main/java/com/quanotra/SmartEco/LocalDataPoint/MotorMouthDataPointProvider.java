package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;

import java.util.List;

/**
 * The filling stations around the vehicle with their fuel prices from MotorMouth (the fuel price
 * service of Australia), nearest or cheapest first, or only the cheapest.
 */
public class MotorMouthDataPointProvider extends GasDataPointProvider {

    private final boolean mCheapestOnly;

    public MotorMouthDataPointProvider(Engine engine, DoughnutSearchParameters parameters,
                                       GasSettingsProvider gasSettingsProvider, boolean cheapestFirst,
                                       boolean cheapestOnly) {
        super(engine, parameters, "MotorMouth", gasSettingsProvider, cheapestFirst);
        mCheapestOnly = cheapestOnly;
    }

    @Override
    protected void arrange(List<SearchDataPoint> points) {
        super.arrange(points);
        if (mCheapestOnly && !points.isEmpty()) {
            SearchDataPoint cheapest = points.get(0);
            for (SearchDataPoint point : points) {
                cheapest = (priceOf(point) < priceOf(cheapest)) ? point : cheapest;
            }
            points.remove(cheapest);
            for (SearchDataPoint point : points) {
                point.release();
            }
            points.clear();
            points.add(cheapest);
        }
    }
}
