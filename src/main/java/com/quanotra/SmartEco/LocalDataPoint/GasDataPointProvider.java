package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The filling stations around the vehicle with their price of the user's fuel type (asked of the
 * gas price service, "Gas prices"), nearest or cheapest first.
 */
public class GasDataPointProvider extends SearchDataPointProvider {

    /** The user's choices for the fuel squares. */
    public interface GasSettingsProvider {
        /** The fuel type whose prices are shown ("Regular", "Diesel", ...). */
        String getFuelType();
    }

    private final GasSettingsProvider mGasSettingsProvider;
    private final boolean mCheapestFirst;

    public GasDataPointProvider(Engine engine, DoughnutSearchParameters parameters,
                                GasSettingsProvider gasSettingsProvider, boolean cheapestFirst) {
        this(engine, parameters, "Gas prices", gasSettingsProvider, cheapestFirst);
    }

    protected GasDataPointProvider(Engine engine, DoughnutSearchParameters parameters, String providerName,
                                   GasSettingsProvider gasSettingsProvider, boolean cheapestFirst) {
        super(engine, parameters, providerName, LocalDataPointManager.PointType.GASBUDDY);
        mGasSettingsProvider = gasSettingsProvider;
        mCheapestFirst = cheapestFirst;
    }

    static double priceOf(SearchDataPoint point) {
        return Double.parseDouble(point.getValueForKey("fuel_price"));
    }

    @Override
    protected void addConstraints(MutableKeyValuePairs constraints) {
        constraints.addValueForKey(mGasSettingsProvider.getFuelType(), "fuel_type");
    }

    @Override
    protected boolean accept(SearchDataPoint point) {
        return point.doesKeyExist("fuel_price");
    }

    @Override
    protected void arrange(List<SearchDataPoint> points) {
        if (mCheapestFirst) {
            Collections.sort(points, new Comparator<SearchDataPoint>() {
                @Override
                public int compare(SearchDataPoint a, SearchDataPoint b) {
                    return Double.compare(priceOf(a), priceOf(b));
                }
            });
        }
    }
}
