/*
 * Pins TemperatureFormatter.format: "C" keeps Celsius, other units convert to Fahrenheit, results
 * round half up, and the third argument decides whether the unit letter follows the degree sign.
 */
package com.melvera.SmartGPS.Squares.Weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TemperatureFormatterTest {

    @Test
    public void celsiusIsRoundedHalfUp() {
        assertEquals("22\u00B0C", TemperatureFormatter.format(21.5, "C", true));
        // -0.5 rounds up to 0, not down to -1.
        assertEquals("0\u00B0", TemperatureFormatter.format(-0.5, "C", false));
        assertEquals("-3\u00B0", TemperatureFormatter.format(-2.6, "C", false));
    }

    @Test
    public void anyOtherUnitIsFahrenheitConvertedFromCelsius() {
        assertEquals("68\u00B0F", TemperatureFormatter.format(20.0, "F", true));
        assertEquals("-40\u00B0c", TemperatureFormatter.format(-40.0, "c", true));
        assertEquals("99\u00B0", TemperatureFormatter.format(37.2, "F", false));
    }
}
