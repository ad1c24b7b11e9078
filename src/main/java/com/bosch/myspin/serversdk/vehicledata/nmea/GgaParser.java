package com.bosch.myspin.serversdk.vehicledata.nmea;

import java.text.ParseException;

/**
 * Representation of a NMEA GGA parser
 */
public final class GgaParser {
    private static volatile GgaParser instance;

    private GgaParser() { }

    /**
     * Get a GGA parser instance
     * @return the GGA parser instance
     */
    public static GgaParser getInstance() {
        if (instance == null) {
            instance = new GgaParser();
        }
        return instance;
    }

    /**
     * Parses a GGA string
     * @param gga a GGA string
     * @return a NmeaData associated with the GGA string
     * @throws ParseException if a given string is invalid GGA
     */
    public NmeaData parse(String gga) throws ParseException {
        boolean isValidStatement = (gga != null && !gga.isEmpty());
        if (isValidStatement) {
            // The checksum after '*' is dropped first. The limit -1 keeps trailing empty fields,
            // so an empty DGPS station id still counts toward the 15 fields required below.
            String[] parts = gga.split("\\*")[0].split(",", -1);
            if (parts != null && parts.length >= 15) {
                // Fix quality "0" is rejected. Latitude needs exactly 4 digits before the dot and
                // longitude 5, because the NmeaData helpers read degrees and minutes at fixed
                // offsets.
                isValidStatement = !parts[6].equals("0")
                        && parts[2].split("\\.")[0].length() == 4
                        && parts[4].split("\\.")[0].length() == 5;
            } else {
                isValidStatement = false;
            }
        }

        if (!isValidStatement) {
            throw new ParseException("faild to parse NMEA: " + gga, -1);
        }

        NmeaData data = new NmeaData();

        // Split again the same way as above, so the indices match the validated array.
        String[] parts = gga.split("\\*")[0].split(",", -1);
        data.setTime(parts[1]);
        String latStr = parts[2];
        data.setLatitudeHemisphere(parts[3]);

        // latitude
        if (!parts[2].equals("") && !parts[3].equals("")) {
            // only convert to signed degrees when value and hemisphere are present
            data.setLatitude(NmeaData.parseLatitude(latStr, data.getLatitudeHemisphere()));
        }

        String longStr = parts[4];
        data.setLongitudeHemisphere(parts[5]);

        // longitude
        if (!parts[4].equals("") && !parts[5].equals("")) {
            // only convert to signed degrees when value and hemisphere are present
            data.setLongitude(NmeaData.parseLongitude(longStr, data
                    .getLongitudeHemisphere()));
        }

        // quality
        if (!parts[6].equals("")) {
            // Non-numeric text here throws NumberFormatException rather than ParseException.
            data.setQuality(Integer.parseInt(parts[6]));
        }

        // satellites
        if (!parts[7].equals("")) {
            data.setSatellites(Integer.parseInt(parts[7]));
        }

        // hdop
        if (!parts[8].equals("")) {
            data.setHdop(Double.parseDouble(parts[8]));
        }

        // altitude
        if (!parts[9].equals("") && !parts[10].equals("")) {
            // Altitude is only stored together with its unit. setAltitude also sets hasAltitude.
            data.setAltitude(Double.parseDouble(parts[9]));
            data.setAltitudeUnit(parts[10]);
        }

        // geoid separation
        if (!parts[11].equals("") && !parts[12].equals("")) {
            data.setGeoidSeparation(Double.parseDouble(parts[11]));
            data.setGeoidSeparationUnit(parts[12]);
        }

        // dgps
        if (!parts[13].equals("")) {
            data.setDgpsAge(Double.parseDouble(parts[13]));
        }
        // Stored even when empty, since index 14 is guaranteed to exist.
        data.setDgpsStationId(parts[14]);

        return data;
    }
}
