package com.melvera.SmartGPS.Squares;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the squares' settings: the square names of the squares order string.
 */
public final class SquaresPreferences {

    /** The squares that are no data point list. */
    private static final List<String> OTHER_SQUARES = Arrays.asList("ROUTE", "WEATHER");
    /** Where MotorMouth gives the fuel prices. */
    private static final List<String> MOTORMOUTH_COUNTRIES = Arrays.asList("AU", "NZ");

    private SquaresPreferences() {
    }

    /**
     * The square's name as the squares are set up in the country: a list's by its list type's
     * name (either form, any case), the fuel prices' as the country's fuel price list; the route
     * and weather squares' as given; an unknown square's as the default square's.
     */
    public static String mapSquaresStringToLocal(String squareName, String countryCode, String squareDefault) {
        if (OTHER_SQUARES.contains(squareName.toUpperCase())) {
            return squareName;
        }
        for (LocalDataPointManager.ListType type : LocalDataPointManager.ListType.values()) {
            if (type.name().equalsIgnoreCase(squareName) || type.toString().equalsIgnoreCase(squareName)) {
                if (type == LocalDataPointManager.ListType.GAS_PRICES || type == LocalDataPointManager.ListType.MOTORMOUTH) {
                    type = MOTORMOUTH_COUNTRIES.contains(countryCode) ? LocalDataPointManager.ListType.MOTORMOUTH
                            : LocalDataPointManager.ListType.GAS_PRICES;
                }
                return type.toString();
            }
        }
        return squareDefault;
    }
}
