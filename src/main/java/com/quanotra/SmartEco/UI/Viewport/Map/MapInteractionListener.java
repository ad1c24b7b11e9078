package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Told, on the main thread, of the user's touches on the map (screen points in pixels).
 */
public interface MapInteractionListener {
    /** The vehicle's icon was tapped. */
    void onCarIconPress();

    /** A finger was held still on the map. */
    void onLongPress(float x, float y);

    /** An icon added to the map was tapped. */
    void onMapIconPress(MapIcon mapIcon);

    /** A finger went down on the map. */
    void onPress(float x, float y);
}
