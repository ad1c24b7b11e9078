package com.melvera.SmartGPS;

/**
 * The app's status-bar notifications; each one's id is its ordinal. startForeground refuses the id
 * 0, so the two foreground notifications (BUNDLE_DOWNLOAD_RUNNING, GUIDANCE_RUNNING) do not come
 * first.
 */
public enum NotificationBarIds {
    BUNDLE_DOWNLOAD_FAILED,
    BUNDLE_DOWNLOAD_FINISHED,
    BUNDLE_DOWNLOAD_RUNNING,
    GUIDANCE_RUNNING,
    ACTIVE_ROUTE_CALC_FAILED,
    ACTIVE_ROUTE_WARNING_OCCURRED,
    DISTRIBUTED_ROUTE
}
