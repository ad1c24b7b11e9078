package com.melvera.SmartGPS.Squares.Weather;

/**
 * provides methods for displaying temperatures
 */
public final class TemperatureFormatter
{
    private TemperatureFormatter()
    {
        throw new RuntimeException("no instances allowed!");
    }

    /**
     * Example: 20.0 °C gives 9*20/5+32 = 68.0 °F.
     */
    private static double degreeCtoF(double tempC)
    {
        return 9.0 * tempC / 5.0 + 32.0;
    }

    /**
     * returns a rounded temperature followed by a degree sign and, optionally, the unit.
     * @param temperatureCelsius temperature in degrees Celsius
     * @param unit "C" for Celsius, anything else is treated as Fahrenheit
     * @param showUnit whether the unit is appended
     * @return formatted temperature
     */
    public static String format(final double temperatureCelsius, final String unit, boolean showUnit)
    {
        final String formatted;
        // The comparison is case-sensitive, so "c" is treated as Fahrenheit. A null unit throws.
        if(unit.equals("C"))
        {
            // Math.round rounds halves up: 21.5 gives "22" and -0.5 gives "0".
            formatted = String.valueOf(Math.round(temperatureCelsius));
        }
        else
        {
            formatted = String.valueOf(Math.round( degreeCtoF(temperatureCelsius)));
        }
        if(showUnit)
            return formatted+ '\u00B0' + unit;
        return formatted+ '\u00B0';
    }

}
