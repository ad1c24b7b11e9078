/*
 * Holds the numeric keys that name each kind of vehicle data value, such as gear position,
 * seat-belt status, tyre pressure and vehicle identity, so callers can refer to them by constant
 * name rather than by raw number. It has no methods or state. Because each key is a `static final`
 * long with a literal value, Java copies it into every class that reads it, so changing a value
 * only takes effect once those callers are recompiled.
 */
package com.quanotra.SmartEco.Location;

/**
 * Used only through its static constants; nothing in it depends on an instance.
 */
public class MySpinVehicleDataKeys {
    /**
     * Current geo coordinates (NMEA format)
     */
    public static final long VEHICLE_DATA_KEY_GEOLOCATION_NMEA = 1L;
    /**
     * Moving status data key
     */
    public static final long VEHICLE_DATA_KEY_IS_MOVING = 2L;
    /**
     * IsNight data key
     */
    public static final long VEHICLE_DATA_KEY_IS_NIGHT = 3L;

    /**
     * Unlike the three small sequential keys above, these keys are large and in no numeric order,
     * so look a key up by its name, never by its position or by neighbouring values.
     */
    public static final long VEHICLE_DATA_KEY_ACTUAL_GEAR_POSITION = 258945671L;
    public static final long VEHICLE_DATA_KEY_AMBIENT_TEMP = 853173681L;
    public static final long VEHICLE_DATA_KEY_BLIND_SPOT_ASSISTANCE_LEFT_ALERT = 197124744L;
    public static final long VEHICLE_DATA_KEY_BLIND_SPOT_ASSISTANCE_RIGHT_ALERT = 1801498169L;
    public static final long VEHICLE_DATA_KEY_BRAKE_PRESSURE = 1036390343L;
    /**
     * This is the first key in the list above the int range of 2147483647, which is why every key
     * is a long; casting 2680898438 to int would give -1614068858.
     */
    public static final long VEHICLE_DATA_KEY_DISPLAY_ENGINE_SPEED = 2680898438L;
    public static final long VEHICLE_DATA_KEY_DISPLAY_VEHICLE_SPEED = 2201960939L;
    public static final long VEHICLE_DATA_KEY_DISTANCE_TO_EMPTY = 3025988756L;
    public static final long VEHICLE_DATA_KEY_DOOR_STATUS = 3685833586L;
    public static final long VEHICLE_DATA_KEY_DSC_OFF_INDICATOR = 1887042915L;
    public static final long VEHICLE_DATA_KEY_GEAR_LEVEL_POSITION = 49133454L;
    public static final long VEHICLE_DATA_KEY_LATERAL_ACCELERATION = 1072423361L;
    public static final long VEHICLE_DATA_KEY_LOW_FUEL_LEVEL = 673299829L;
    public static final long VEHICLE_DATA_KEY_PARK_BRAKE_STATUS = 197648257L;
    public static final long VEHICLE_DATA_KEY_PEDAL_POSITION = 3997030663L;
    public static final long VEHICLE_DATA_KEY_ROOF_POSITION_STATUS = 2407239283L;
    public static final long VEHICLE_DATA_KEY_RUNNING_STANDBY = 3368814715L;
    public static final long VEHICLE_DATA_KEY_SEATBELT_BUCKLE_STATUS_FL = 2893191853L;
    public static final long VEHICLE_DATA_KEY_SEATBELT_BUCKLE_STATUS_FR = 3147888503L;
    public static final long VEHICLE_DATA_KEY_SEATBELT_BUCKLE_STATUS_RL = 2690051621L;
    public static final long VEHICLE_DATA_KEY_SEATBELT_BUCKLE_STATUS_RM = 326972494L;
    public static final long VEHICLE_DATA_KEY_SEATBELT_BUCKLE_STATUS_RR = 368007571L;
    public static final long VEHICLE_DATA_KEY_SEAT_OCCUPATION_STATUS_FL = 1357169871L;
    public static final long VEHICLE_DATA_KEY_SEAT_OCCUPATION_STATUS_FR = 2196070655L;
    public static final long VEHICLE_DATA_KEY_SEAT_OCCUPATION_STATUS_RL = 3896901882L;
    public static final long VEHICLE_DATA_KEY_SEAT_OCCUPATION_STATUS_RM = 1410201613L;
    public static final long VEHICLE_DATA_KEY_SEAT_OCCUPATION_STATUS_RR = 1599928823L;
    public static final long VEHICLE_DATA_KEY_STEERING_WHEEL_ANGLE = 1838688940L;
    public static final long VEHICLE_DATA_KEY_TRAFFICSIGN_RECOGNITION_SPEED_LIMIT = 1215065793L;
    public static final long VEHICLE_DATA_KEY_TRANSFER_SHIFT_INDICATION = 831410691L;
    /**
     * At 4078700541 this is the largest key here, still below 4294967296, so every key fits in 32
     * unsigned bits.
     */
    public static final long VEHICLE_DATA_KEY_TYRE_PRESSURE_FL = 4078700541L;
    public static final long VEHICLE_DATA_KEY_TYRE_PRESSURE_FR = 3360914402L;
    public static final long VEHICLE_DATA_KEY_TYRE_PRESSURE_RL = 528632749L;
    public static final long VEHICLE_DATA_KEY_TYRE_PRESSURE_RR = 2161508317L;
    public static final long VEHICLE_DATA_KEY_WIPER_STATUS = 483611491L;
    public static final long VEHICLE_DATA_KEY_YAW_RATE_CORRELATION_STATUS = 382511424L;
    /**
     * No two keys in this class share a value, so each number maps back to exactly one constant;
     * keep it that way when adding keys.
     */
    public static final long VEHICLE_DATA_KEY_YAW_RATE = 2432068873L;
    /**
     * Vehicle type
     */
    public static final long VEHICLE_DATA_KEY_VEHICLE_TYPE = 2779139997L;
    /**
     * Vehicle brand
     */
    public static final long VEHICLE_DATA_KEY_VEHICLE_BRAND = 3224792493L;
    /**
     * Vehicle ID
     */
    public static final long VEHICLE_DATA_KEY_VEHICLE_ID = 3989704929L;
}
