package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Gives the map icon of each item of a list.
 */
public interface MapIconProvider {
    /**
     * @return the icon of the item at the position, or null if it has none
     */
    MapIcon getIcon(int position);
}
