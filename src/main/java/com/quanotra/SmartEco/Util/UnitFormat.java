package com.quanotra.SmartEco.Util;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import java.util.Locale;

/**
 * Formats values for display in the units the app has chosen for the engine (metric until the
 * engine's parameters are registered).
 */
public final class UnitFormat {

    private static final double METRES_PER_MILE = 1609.344;
    private static final double FEET_PER_METRE = 3.28084;

    private UnitFormat() {
    }

    /**
     * A distance given in metres, as a number and a unit split by a space: metres below a
     * kilometre ("850 m"), else kilometres ("2.4 km", "120 km"); imperially feet below a tenth of a
     * mile ("320 ft"), else miles ("1.5 mi", "120 mi").
     */
    public static String stringForDistance(long metres) {
        if (isMetric()) {
            return metres < 1000 ? metres + " m" : large(metres / 1000.0) + " km";
        }
        double miles = metres / METRES_PER_MILE;
        return miles < 0.1 ? Math.round(metres * FEET_PER_METRE) + " ft" : large(miles) + " mi";
    }

    /** A fuel price with two decimals, followed by its unit when given ("4.59", "158.90 c/L"). */
    public static String stringForGasPrice(float price, String unit) {
        String number = String.format(Locale.getDefault(), "%.2f", price);
        return (unit == null || unit.isEmpty()) ? number : number + " " + unit;
    }

    /** A speed given in km/h, in km/h or imperially in mph, rounded. */
    public static int speedInUnits(int kilometresPerHour) {
        return isMetric() ? kilometresPerHour : (int) Math.round(kilometresPerHour * 1000 / METRES_PER_MILE);
    }

    private static boolean isMetric() {
        EngineServiceParameters params = EngineServiceParameters.getInstance();
        return params == null || params.getEngineUnits() == Engine.Units.UNITS_METRIC;
    }

    /** One decimal below 100. */
    private static String large(double value) {
        return value < 100 ? String.format(Locale.getDefault(), "%.1f", value) : String.valueOf(Math.round(value));
    }
}
