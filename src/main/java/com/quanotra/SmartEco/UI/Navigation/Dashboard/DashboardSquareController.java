package com.quanotra.SmartEco.UI.Navigation.Dashboard;

import com.quanotra.SmartEco.UI.Rolodex;

/**
 * Drives one dashboard square (a Rolodex) with its own data, such as the weather square: it fills
 * the square while it lives and lets go of it on destroy.
 */
public interface DashboardSquareController {

    /**
     * Stops the updates and releases the square.
     */
    void destroy();

    void setVisible(boolean visible);

    boolean getVisibility();

    Rolodex getRolodex();

    /**
     * @return the square's identifier, as the squares setting names it (e.g. "WEATHER")
     */
    String getSquareIdentifier();
}
