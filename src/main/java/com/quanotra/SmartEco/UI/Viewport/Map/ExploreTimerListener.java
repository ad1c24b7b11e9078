package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Told, on the main thread, when the map has stayed in explore mode for the explore time since the user last
 * moved it.
 */
public interface ExploreTimerListener {
    void onExploreTimer();
}
