package com.quanotra.SmartEco.DistributedRoute;

import com.quanotra.Common.UnixTime;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedActiveRoute;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utilities for converting to and from {@link PersistentSharedRoute}s and applying
 *  shared routes.
 */
public final class DistributedRouteUtils {
	private static final String LOG_TAG = DistributedRouteUtils.class.getSimpleName();
	
	private DistributedRouteUtils() {
	}
	
	/**
	 * Attempts to retrieve the shared route currently stored in DataStore. If the shared
	 *  route cannot be loaded a null will be returned.
	 *
	 *@return the {@link PersistentSharedRoute} stored in the given DataStore
	 *  or null on failure.
	 */
	public static PersistentSharedRoute getPersistentSharedRouteFromDataStore(DataStore dataStore) {
		// Stays null in three cases: no DataStore, no stored route, or any waypoint that resolves
		// to no Location.
		PersistentSharedRoute sharedRoute = null;
		if (null == dataStore) {
			Logger.e(LOG_TAG,
					"Attempt to retrieve a shared route from DataStore before the DataStore has been initialised.");
		} else {
			DataStore.Transaction transaction = dataStore.beginTransaction();
			List<Location> waypoints = new ArrayList<Location>();

			PersistedActiveRoute loadedRoute = dataStore.getStoredSharedRoute(transaction);
			
			// The read is accepted and the transaction ended before any conversion. A failure
			// while converting therefore happens outside the transaction.
			transaction.accept();
			transaction.endTransaction();
			
			try {
				if (null == loadedRoute) {
					Logger.d(LOG_TAG, "No shared route found in DataStore.");
				} else {
					// Convert PersistedLocations into Locations
					PersistedLocation[] persistedWaypoints
							= loadedRoute.mDestinations.getLocations();
					try {
						for (PersistedLocation persistedLocation : persistedWaypoints) {
							Location location = persistedLocation.getLocation();
							if (null == location) {
								// One unresolved waypoint abandons the whole route. Both finally
								// blocks still release the persisted locations, the waypoints
								// gathered so far and mDestinations.
								return null;
							}
							waypoints.add(location);
						}
					} finally {
						// Each PersistedLocation is released even when the loop above stops early.
						for (PersistedLocation persistedLocation : persistedWaypoints) {
							persistedLocation.release();
						}
					}
					
					List<Integer> waypointFlags = new ArrayList<>();
					for (int flag : loadedRoute.mDestinationFlags) {
						waypointFlags.add(flag);
					}
					
					// The route was successfully retrieved from the DataStore database
					sharedRoute = PersistentSharedRoute.create(
							waypoints,
							waypointFlags,
							loadedRoute.mCompletedWaypoints,
							loadedRoute.mSequenceNumber,
							loadedRoute.mPresetRouteOptType);
					
					// Update modification timestamp
					UnixTime modificationTime = new UnixTime(loadedRoute.mUpdateTime);
					sharedRoute.setModificationTimestamp(modificationTime);
					modificationTime.release();
				}
			} finally {
				// Locations gathered here are released whether or not create succeeded.
				for (Location waypoint : waypoints) {
					if (null != waypoint) {
						waypoint.release();
					}
				}
				if (null != loadedRoute) {
					// Release Locations from PersistedLocation
					loadedRoute.mDestinations.release();
				}
			}
		}
		
		return sharedRoute;
	}
	
	/**
	 * Writes the shared route to the DataStore. Replaces any existing stored route.
	 * @param persistentSharedRoute persistentSharedRoute to write to the DataStore, may not be
	 *  <code>null</code>
	 * @param dataStore to write into
	 */
	public static void setPersistentSharedRouteInDataStore(
			PersistentSharedRoute persistentSharedRoute
			, DataStore dataStore
			) {
		
		if ( null == dataStore ) {
			Logger.e( LOG_TAG, "Attempt to store a shared route in DataStore before the DataStore has been initialised." );
		} else {
			DataStore.Transaction transaction = dataStore.beginTransaction();
			
			// An exception skips accept() but still ends the transaction, so a failed write is
			// never accepted.
			try {
				// Update DataStore DB
				
				List<Location> waypoints = persistentSharedRoute.getWaypoints();
				try {
					Location[] waypointArray = waypoints.toArray(new Location[waypoints.size()]);
					
					List<Integer> waypointFlagsList = persistentSharedRoute.getWaypointFlags();
					int[] waypointFlags = new int[waypointFlagsList.size()];
					for (int i = 0; i < waypointFlagsList.size(); i++) {
						waypointFlags[i] = waypointFlagsList.get(i);
					}
					
					// Placeholder path; no route geometry is stored
					final String pathWKT = "WKT-encoded path";
					
				    long updateTimeInMilis = persistentSharedRoute.getModificationTimestampInMilis();
					
					dataStore.setStoredSharedRoute(transaction,
							waypointArray,
							waypointFlags,
							persistentSharedRoute.getCompletedWaypoints(),
							pathWKT,
							persistentSharedRoute.getPreset(),
							persistentSharedRoute.getSequenceNumber(),
							updateTimeInMilis
							);
				} finally {
					// Waypoints returned by getWaypoints are released after the write, whether or
					// not it succeeded.
					for (Location location : waypoints) {
						location.release();
					}
				}
				
				transaction.accept();
			} finally {
				transaction.endTransaction();
			}
		}
	}
	
	/**
	 * Creates a {@link PersistentSharedRoute} object using the specified route preset and a list of
	 *  {@link Location} objects corresponding to the desired waypoints in order
	 * 
	 * @param waypointsToCopy waypoints to be added
	 * @param routePreset preset route type to use for this route
	 * @return a {@link PersistentSharedRoute} containing the supplied waypoints
	 */
	public static PersistentSharedRoute createPersistentSharedRouteFromLocations(List<Location> waypointsToCopy,
																RouteUserPreferences.Preset routePreset) {
		
		// Gives one zero flag per waypoint. For example, 3 waypoints give [0, 0, 0]. Completed
		// waypoints and sequence number both start at 0.
		List<Integer> waypointFlagsList = new ArrayList<>();
		for (int i = 0; i < waypointsToCopy.size(); i++) {
			waypointFlagsList.add(0);
		}
		
		PersistentSharedRoute sharedRoute = PersistentSharedRoute.create(
				waypointsToCopy,
                waypointFlagsList,
				0 ,
				0,
				routePreset );
		
		return sharedRoute;
	}
	
	/**
	 * Configures the supplied {@link Engine} to recalculate routes to the destinations
	 *  and route options specified in the {@link PersistentSharedRoute}.
	 * @param engine engine object to configure
	 * @param distributedRouteManager distributed route manager to use
	 * @param routeUserPreferences route preferences to use
	 * @param sharedRoute shared route to use, may be null, in which case
	 *  {@link DistributedRouteManager#participate(boolean)} is called with false and the
	 *  {@link Engine} is configured not to recalculate routes
	 */
	public static void setActiveSharedRoute(Engine engine,
										 DistributedRouteManager distributedRouteManager,
										 RouteUserPreferences routeUserPreferences,
										 final PersistentSharedRoute sharedRoute) {
		Logger.i(LOG_TAG, "setActiveSharedRoute: " + sharedRoute);
		
		// Three cases clear guidance and stop participating: a null route, an empty waypoint list,
		// or a finished route. A route is finished when the completed count equals the waypoint
		// count, for example 4 of 4.
		if (null == sharedRoute) {
			engine.getActiveGuidanceManager().setActive(null);
			distributedRouteManager.participate(false);
		} else {
			List<Location> waypoints = sharedRoute.getWaypoints();
			RouteDirector routeDirector = null;
			
			try {
				RouteUserPreferencesVector routePrefs = new RouteUserPreferencesVector();
				// This overwrites the preset on the caller's RouteUserPreferences object.
				routeUserPreferences.mPreset = sharedRoute.getPreset();
				routePrefs.add(routeUserPreferences);

				if (waypoints.size() == 0) {
					Logger.w(LOG_TAG, "Waypoints are empty");
					engine.getActiveGuidanceManager().setActive(null);
					distributedRouteManager.participate(false);
				} else if (waypoints.size() == sharedRoute.getCompletedWaypoints()) {
					Logger.i(LOG_TAG, "Completed the route");
					engine.getActiveGuidanceManager().setActive(null);
					distributedRouteManager.participate(false);
				} else {
					routeDirector = engine.createRouteDirector(waypoints, routePrefs,
							(short) 0, null);
					
					// Skips destinations already reached. For example, 5 waypoints with 2
					// completed resumes guidance toward the third.
					if (sharedRoute.getCompletedWaypoints() > 0) {
						routeDirector.fastForwardDests(sharedRoute.getCompletedWaypoints());
					}

					engine.getActiveGuidanceManager().setActive(routeDirector);
					distributedRouteManager.participate(true);
				}
			} finally {
				// Local references are released on every path, including after the director has
				// been handed to setActive.
				for (Location location : waypoints) {
					location.release();
				}
				
				if (null != routeDirector) {
					routeDirector.release();
				}
			}
		}
	}
}
