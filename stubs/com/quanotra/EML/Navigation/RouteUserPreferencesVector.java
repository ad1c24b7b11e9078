package com.quanotra.EML.Navigation;

import java.util.ArrayList;

/**
 * Stand-in for the engine's RouteUserPreferencesVector: the preferences of each route a director
 * calculates, in the order of the routes' ids.
 */
public class RouteUserPreferencesVector extends ArrayList<RouteUserPreferences> {
}
