package com.quanotra.EML.DistributedRoute;

/**
 * Stand-in for the engine's DistributedRouteState: whether this device takes part in the shared
 * route, and if so whether that route is still to be driven.
 */
public enum DistributedRouteState {
    DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING,
    /** Taking part, but there is no shared route or it is completed. */
    DISTRIBUTED_ROUTE_STATE_INACTIVE,
    DISTRIBUTED_ROUTE_STATE_ACTIVE
}
