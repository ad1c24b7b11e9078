package com.bosch.myspin.serversdk.vehicledata.nmea;

import java.text.ParseException;

/**
 * Representation of a NMEA RMC parser
 */
public final class RmcParser {
    private static volatile RmcParser instance;

    private RmcParser() { }

    /**
     * Get a RMC parser instance
     * @return the RMC parser
     */
    public static RmcParser getInstance() {
        if (instance == null) {
            instance = new RmcParser();
        }
        return instance;
    }

    /**
     * Parses a RMC string
     * @param rmc a RMC string
     * @return a NmeaData associated with the RMC string
     * @throws ParseException if a given string is invalid RMC
     */
    public NmeaData parse(String rmc) throws ParseException {
        boolean isValidStatement = (rmc != null && !rmc.isEmpty());
        //String Sample :  $GPRMC,000000.000,V,0000.0000,N,00000.0000,E,000.000,000.00,010180,,*51
        if (isValidStatement) {
            // The limit -1 keeps the empty trailing magnetic-variation fields, as in the sample,
            // so they still count toward the 12 fields.
            String[] parts = rmc.split("\\*")[0].split(",", -1);
            if (parts != null && parts.length >= 12) {
                // Only status "A" passes, in either case, so a sentence like the sample above with
                // "V" is rejected.
                isValidStatement = parts[2].equalsIgnoreCase("A")
                        && parts[3].split("\\.")[0].length() == 4
                        && parts[5].split("\\.")[0].length() == 5;
            } else {
                isValidStatement = false;
            }
        }

        if (!isValidStatement) {
            throw new ParseException("faild to parse NMEA: " + rmc, -1);
        }

        NmeaData data = new NmeaData();

        String[] parts = rmc.split("\\*")[0].split(",", -1);

        data.setTime(parts[1]);
        // Stored as received, so it may be lowercase "a".
        data.setStatus(parts[2]);
        String latStr = parts[3];
        data.setLatitudeHemisphere(parts[4]);

        // latitude
        if (!parts[3].equals("") && !parts[4].equals("")) {
            // only convert to signed degrees when value and hemisphere are present
            data.setLatitude(NmeaData.parseLatitude(latStr, data.getLatitudeHemisphere()));
        }
        String longStr = parts[5];
        data.setLongitudeHemisphere(parts[6]);
        // longitude
        if (!parts[5].equals("") && !parts[6].equals("")) {
            // only convert to signed degrees when value and hemisphere are present
            data.setLongitude(NmeaData.parseLongitude(longStr, data
                    .getLongitudeHemisphere()));
        }

        // speed
        if (!parts[7].equals("")) {
            // setSpeed also sets hasSpeed. A non-numeric value throws NumberFormatException.
            data.setSpeed(Double.parseDouble(parts[7]));
        }

        // course
        if (!parts[8].equals("")) {
            data.setCourse(Double.parseDouble(parts[8]));
        }

        // date
        data.setDate(parts[9]);

        // magnetic
        if (!parts[10].equals("") && !parts[11].equals("")) {
            // The value is stored unsigned. Its direction is kept separately and is only stored
            // when both fields are present.
            data.setMagneticVariation(Double.parseDouble(parts[10]));
            data.setMagneticVariationDirection(parts[11]);
        }

        return data;
    }
}
