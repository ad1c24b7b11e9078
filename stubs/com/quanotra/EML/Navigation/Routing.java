package com.quanotra.EML.Navigation;

/**
 * Stand-in for the native navigation engine's Routing: the kinds of route calculation, and the
 * errors and warnings a calculated route ends with.
 */
public final class Routing {

    private Routing() {
    }

    /** A director's calculation of all its routes, or of the registered route (the one guided along). */
    public enum CalcType {
        CALC_TYPE_FULL,
        CALC_TYPE_REGISTERED
    }

    /** Why a route has no path. */
    public enum CalcError {
        /** No error: the route has a path, or is still being calculated. */
        CALC_ERROR_NOT_SET,
        /** No path avoids the roads ruled out; the stand-in knows no roads and never gives it. */
        CALC_ERROR_PROHIBITED,
        /** There is no position to start from. */
        CALC_ERROR_NO_POSITION,
        /** The position or a destination lies outside every map area of the map data. */
        CALC_ERROR_OUTSIDE_MAP
    }

    /**
     * What the user should know about a calculated route. The stand-in knows no roads, so of these
     * it gives only {@link #CALC_WARNING_GUIDANCE_CONTAINS_U_TURN}.
     */
    public enum CalcWarning {
        CALC_WARNING_RESTRICTED_INT_DEST,
        CALC_WARNING_RESTRICTED_FINAL_DEST,
        CALC_WARNING_PEDESTRIAN_INT_DEST,
        CALC_WARNING_PEDESTRIAN_FINAL_DEST,
        CALC_WARNING_OFF_ROAD_INT_DEST,
        CALC_WARNING_OFF_ROAD_FINAL_DEST,
        CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS,
        CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY,
        CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL,
        CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE,
        CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED,
        /** The route turns back on itself at a waypoint. */
        CALC_WARNING_GUIDANCE_CONTAINS_U_TURN
    }
}
