package com.bosch.myspin.serversdk.vehicledata.nmea;

/**
 * Representation of a NMEA GGA and RMC sentences data.
 */
public final class NmeaData {

    //  Time
    private String time = "";
    // Latitude in the degree decimal format
    private double latitude;
    // Latitude hemisphere: N or S
    private String latitudeHemisphere = "";
    // Longitude in the degree decimal format
    private double longitude;
    // Longitude hemisphere: E or W
    private String longitudeHemisphere = "";

    // quality
    private int quality = -1;
    // number of tracking satellites
    private int satellites = -1;
    /**
     * Stays 0 when absent and has no has-flag. Quality and satellites use -1 for absent instead.
     */
    private double hdop;

    // altitude and whether it was set
    private double altitude;
    /**
     * Tells an unset altitude apart from a real altitude of 0. Only setAltitude sets it.
     */
    private boolean hasAltitude;
    private String altitudeUnit = "";

    // geoid separation
    private double geoidSeparation;
    private String geoidSeparationUnit = "";

    // speed
    private double speed;
    /**
     * Set only by setSpeed, so a speed of 0 still reports hasSpeed.
     */
    private boolean hasSpeed;

    //RMC data value status (A or V for values valid or invalid)
    private String status = "";

    //Bearing in the degrees (from the true north)
    private double course;
    /**
     * Set only by setCourse. RMC sets it only when the course field is non-empty.
     */
    private boolean hasCourse;

    //Date
    private String date = "";

    //Magnetic variation in the degrees between true course(north) and magnetic course(north)
    private double magneticVariation;

    //Direction of the magnetic variation vector setting: E or W
    private String magneticVariationDirection = "";

    private double dgpsAge;
    private String dgpsStationId = "";

    /**
     * @return latitude
     * @see {@link #parseLatitude(String, String)}
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Stays 0 when the sentence had no longitude value or no hemisphere. There is no has-flag for
     * position.
     */
    public double getLongitude() {
        return longitude;
    }

    public String getLatitudeHemisphere() {
        return latitudeHemisphere;
    }

    public String getLongitudeHemisphere() {
        return longitudeHemisphere;
    }

    /**
     * @return altitude
     */
    public double getAltitude() {
        return altitude;
    }
 
    public boolean hasAltitude() {
        return hasAltitude;
    }

    /**
     * @return speed
     */
    public double getSpeed() {
        return speed;
    }

    public boolean hasSpeed() {
        return hasSpeed;
    }

    /**
     * @return course
     */
    public double getCourse() {
        return course;
    }

    /**
     * @hide
     * @return true if nmea has course
     */
    public boolean hasCourse() {
        return hasCourse;
    }

    /**
     * @return time
     */
    public String getTime() {
        return time;
    }

    /**
     * @return date
     */
    public String getDate() {
        return date;
    }

    /**
     * Set latitude
     * @param latitude double
     */
    protected void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Set longitude
     * @param longitude double
     */
    protected void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @hide
     * @param altitude set altitude
     */
    protected void setAltitude(double altitude) {
        // The flag is set before the value, and both are always written together.
        this.hasAltitude = true;
        this.altitude = altitude;
    }

    /**
     * @hide
     * @param speed set speed
     */
    protected void setSpeed(double speed) {
        this.hasSpeed = true;
        this.speed = speed;
    }

    /**
     * @hide
     * @param course set course
     */
    protected void setCourse(double course) {
        this.hasCourse = true;
        this.course = course;
    }

    /**
     * @hide
     * @param time set time
     */
    protected void setTime(String time) {
        this.time = time;
    }

    /**
     * @hide
     * @param date set date
     */
    protected void setDate(String date) {
        this.date = date;
    }

    /**
     * @hide
     * @param latitudehemisphere set latitude hemisphere
     */
    protected void setLatitudeHemisphere(String latitudehemisphere) {
        this.latitudeHemisphere = latitudehemisphere;
    }

    /**
     * @hide
     * @param longitudeHemisphere set longitude hemisphere
     */
    protected void setLongitudeHemisphere(String longitudeHemisphere) {
        this.longitudeHemisphere = longitudeHemisphere;
    }

    /**
     * @hide
     * @param quality set quality
     */
    protected void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * @hide
     * @param satellites set satellites
     */
    protected void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    /**
     * @hide
     * @param hdop set hdop
     */
    protected void setHdop(double hdop) {
        this.hdop = hdop;
    }

    /**
     * @hide
     * @param altitudeUnit set altitude unit
     */
    protected void setAltitudeUnit(String altitudeUnit) {
        this.altitudeUnit = altitudeUnit;
    }

    /**
     * @hide
     * @param status set status
     */
    protected void setStatus(String status) {
        this.status = status;
    }

    /**
     * @hide
     * @param magneticVariation set magnetic variation
     */
    protected void setMagneticVariation(double magneticVariation) {
        this.magneticVariation = magneticVariation;
    }

    /**
     * @hide
     * @param magneticVarDir set magnetic variation direction
     */
    protected void setMagneticVariationDirection(String magneticVarDir) {
        this.magneticVariationDirection = magneticVarDir;
    }

    /**
     * @hide
     * @param dgpsAge set DGPS age
     */
    protected void setDgpsAge(double dgpsAge) {
        this.dgpsAge = dgpsAge;
    }

    /**
     * @hide
     * @param dgpsStationId set DGPS station ID
     */
    protected void setDgpsStationId(String dgpsStationId) {
        this.dgpsStationId = dgpsStationId;
    }

    /**
     * @hide
     * @param geoidSeparation set geoid separation
     */
    protected void setGeoidSeparation(double geoidSeparation) {
        this.geoidSeparation = geoidSeparation;
    }

    /**
     * @hide
     * @param geoidSeparationUnit set geoid separation unit
     */
    protected void setGeoidSeparationUnit(String geoidSeparationUnit) {
        this.geoidSeparationUnit = geoidSeparationUnit;
    }

    /**
     * Helper function to parse latitude
     *
     * @param latStr latitude in string, for example "4545.5706063"
     * @param hemisphere hemisphere N or S
     * @return double value of the latitude, for example, 45.7595101
     */
    public static double parseLatitude(String latStr, String hemisphere) {
        // Example: "4545.5706063" gives deg "45", min1 "45" and min2 "5706063", so 0.455706063 /
        // 0.6 = 0.7595101 and the result is 45.7595101. Dividing "0.mmfff" by 0.6 is the same as
        // dividing the minutes by 60.
        double ret = 0;
        // mdddd.dddddddd
        // degree 0~89
        String deg = latStr.substring(0, 2);

        // minutes 0~60
        String min1 = latStr.substring(2, 4);
        // Assumes the dot sits at index 4, which GgaParser and RmcParser check before calling.
        String min2 = latStr.substring(5);
        double min = Double.parseDouble("0." + min1 + min2);
        min /= 0.6;
        ret = Double.parseDouble(deg) + min;

        // Every hemisphere other than exactly "N" negates the value, including "n".
        if(!hemisphere.equals("N")) {
            ret *= -1;
        }

        return ret;
    }

    /**
     * Helper function to parse longitude
     *
     * @param longStr longitude string, for example "12102.5598029"
     * @param hemisphere E or W
     * @return longitude in double, for example, 121.04266338
     */
    public static double parseLongitude(String longStr, String hemisphere) {
        // Example: "12102.5598029" gives deg "121" and 0.025598029 / 0.6 = 0.0426634, so the
        // result is about 121.0426634. The dot is expected at index 5.
        double ret = 0;
        // rddddd.dddddddd
        // degree 0~180
        String deg = longStr.substring(0, 3);

        // minutes 0~60
        String min1 = longStr.substring(3, 5);
        String min2 = longStr.substring(6);
        double min = Double.parseDouble("0." + min1 + min2);
        min /= 0.6;
        ret = Double.parseDouble(deg) + min;

        // Every hemisphere other than exactly "E" negates the value, including "e".
        if (!hemisphere.equals("E")) {
            ret *= -1;
        }

        return ret;
    }
}
