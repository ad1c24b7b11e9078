package com.melvera.SmartGPS.Search.SearchHub;

/**
 * Told, on the connection's thread, when a relayed search has ended (completed or stopped) and
 * relays nothing more.
 */
interface ISearchTerminationListener {
    void onSearchTerminated();
}
