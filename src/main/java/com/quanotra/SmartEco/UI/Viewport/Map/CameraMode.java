package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * What the map camera does.
 */
public enum CameraMode {
    /** Shows the vehicle at the anchor point every frame, turned to its heading if so set. */
    FOLLOW,
    /** Stays where the user moved it. */
    EXPLORE,
    /** Stays on the point or rectangle it was asked to show. */
    SHOW
}
