package com.bosch.myspin.serversdk.vehicledata.nmea;

import android.location.Location;
import android.location.LocationManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Makes an Android {@link Location} from a car's GGA or RMC sentence.
 */
public final class MySpinLocationFactory {
    private static final double METERS_PER_SECOND_PER_KNOT = 0.514444444d;

    private MySpinLocationFactory() { }

    /**
     * @param nmea a GGA or RMC sentence
     * @return the GPS location it holds
     * @throws ParseException if it is neither a valid GGA nor a valid RMC sentence
     */
    public static Location parseNmea(String nmea) throws ParseException {
        String type = nmea == null ? "" : nmea.split(",", 2)[0];
        NmeaData data;
        if (type.endsWith("GGA")) {
            data = GgaParser.getInstance().parse(nmea);
        } else if (type.endsWith("RMC")) {
            data = RmcParser.getInstance().parse(nmea);
        } else {
            throw new ParseException("not a GGA or RMC sentence: " + nmea, 0);
        }

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(data.getLatitude());
        location.setLongitude(data.getLongitude());
        if (data.hasAltitude()) {
            location.setAltitude(data.getAltitude());
        }
        if (data.hasSpeed()) {
            location.setSpeed((float) (data.getSpeed() * METERS_PER_SECOND_PER_KNOT));
        }
        if (data.hasCourse()) {
            location.setBearing((float) data.getCourse());
        }
        location.setTime(parseTime(data.getTime(), data.getDate()));
        return location;
    }

    /**
     * UTC time of the fix from "hhmmss[.sss]" and "ddmmyy"; GGA has no date, so today's is taken.
     */
    private static long parseTime(String time, String date) throws ParseException {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (time.length() < 6) {
            throw new ParseException("no time: " + time, 0);
        }
        try {
            if (date.length() == 6) {
                calendar.set(2000 + Integer.parseInt(date.substring(4, 6)),
                        Integer.parseInt(date.substring(2, 4)) - 1, Integer.parseInt(date.substring(0, 2)));
            }
            double seconds = Double.parseDouble(time.substring(4));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
            calendar.set(Calendar.SECOND, (int) seconds);
            calendar.set(Calendar.MILLISECOND, (int) Math.round((seconds - (int) seconds) * 1000));
        } catch (NumberFormatException e) {
            throw new ParseException("bad time or date: " + time + " " + date, 0);
        }
        return calendar.getTimeInMillis();
    }
}
