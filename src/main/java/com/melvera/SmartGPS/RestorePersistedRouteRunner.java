/*
 * Reads the stored active route inside a data store transaction, turns each persisted destination
 * into an engine Location, and starts guidance with a route director skipped past the destinations
 * already reached. The run owns several native objects, and nested finally blocks release them on
 * every exit, early returns included: the persisted locations, the converted locations, the
 * route's destination set and the director. Route preferences come from the shared preferences,
 * with the stored preset taking priority when one was kept.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedActiveRoute;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Run once the engine has started: resumes guidance along the route that was being driven when the
 * app last stopped, as the data store holds it (its destinations after those already reached, its
 * route option). A route that was finished, or one with a destination that can no longer be read,
 * is not resumed.
 */
public class RestorePersistedRouteRunner implements Runnable {

    private static final String LOG_TAG = "RestorePersistedRouteRunner";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public RestorePersistedRouteRunner(Context context, SharedPreferences prefs) {
        mContext = context;
        mPrefs = prefs;
    }

    @Override
    public void run() {
        DataStore dataStore = EngineManager.getEngineManager().getDataStore();
        Engine engine = EngineManager.getEngineManager().getEngine();
        // Nothing is restored while the engine or data store is missing, and this runner does not
        // retry.
        if (dataStore == null || engine == null) {
            return;
        }
        // The transaction is accepted after the read and ended in finally, so it is closed even
        // when the read throws.
        DataStore.Transaction transaction = dataStore.beginTransaction();
        PersistedActiveRoute route;
        try {
            route = dataStore.getStoredActiveRoute(transaction);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
        if (route == null) {
            return;
        }
        // Created before the try so the outer finally releases every location converted so far,
        // even after an early return.
        List<Location> destinations = new ArrayList<Location>();
        try {
            PersistedLocation[] persistedDestinations = route.mDestinations.getLocations();
            try {
                // The inner finally releases each persisted location, whether it was converted or
                // not.
                for (PersistedLocation persistedDestination : persistedDestinations) {
                    Location destination = persistedDestination.getLocation();
                    if (destination == null) {
                        Logger.w(LOG_TAG, "a destination of the stored route cannot be read");
                        // The outer finally still releases the destinations already converted.
                        return;
                    }
                    destinations.add(destination);
                }
            } finally {
                for (PersistedLocation persistedDestination : persistedDestinations) {
                    persistedDestination.release();
                }
            }
            // For example 3 destinations with 3 completed means the route was finished; with 2
            // completed, guidance resumes toward the third.
            if (destinations.size() <= route.mCompletedWaypoints) {
                return;
            }
            RouteUserPreferences preferences = GuidanceUtility.getRouteUserPreferences(mPrefs, mContext);
            if (route.mPresetRouteOptType != null) {
                preferences.mPreset = route.mPresetRouteOptType;
            }
            RouteUserPreferencesVector routePrefs = new RouteUserPreferencesVector();
            routePrefs.add(preferences);
            RouteDirector director = engine.createRouteDirector(destinations, routePrefs, (short) 0, null);
            try {
                // Skips the destinations already reached so guidance starts at the next one.
                director.fastForwardDests(route.mCompletedWaypoints);
                engine.getActiveGuidanceManager().setActive(director);
                Logger.i(LOG_TAG, "resumed the stored route after " + route.mCompletedWaypoints + " of "
                        + destinations.size() + " destinations");
            } finally {
                // Released in finally even if activating the guidance throws.
                director.release();
            }
        } finally {
            for (Location destination : destinations) {
                destination.release();
            }
            route.mDestinations.release();
        }
    }
}
