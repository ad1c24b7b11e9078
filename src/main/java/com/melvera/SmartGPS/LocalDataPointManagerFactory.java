package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.SmartEco.LocalDataPoint.AggregateSearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.AggregatedAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.MotorMouthDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.TrafficDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.YelpDataPointProvider;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.EnumSet;

/**
 * A factory to create a local data point manager. This is a utility class and cannot be instantiated.
 */
public final class LocalDataPointManagerFactory {

	/** The PoI list types to which the allowed networks setting applies. */
	private static final EnumSet<LocalDataPointManager.ListType> SEARCH_LIST_TYPES = EnumSet.of(
			LocalDataPointManager.ListType.YELP,
			LocalDataPointManager.ListType.MENUMANIA,
			LocalDataPointManager.ListType.GAS_PRICES,
			LocalDataPointManager.ListType.MOTORMOUTH
	);

	/**
	 * Creates an instance of the factory. This is a utility class and cannot be instantiated.
	 */
	private LocalDataPointManagerFactory() {
		// Thrown even if the constructor is reached by reflection.
		throw new RuntimeException("No instantiation allowed");

	}

	/**
	 * Initializes and returns a LocalDataPointManager.
	 *
	 * @param p_engine Used to initialize the Aggregators and Providers.
	 * @param p_appLocaliser Required by {@link SafetyAlertDataPointProvider}.
	 * @param p_sharedPreferences Preferences to read the allowed networks for search updates.
	 * @param p_application The application context, used to read additional settings and as a
	 *                      factory to create certain data point providers.
	 * @param p_safetyAlertFilter Filter for the safety alert providers.
	 * @return A completely configured data point manager.
	 */

	public static LocalDataPointManager create(Engine p_engine, IAppLocaliser p_appLocaliser, SharedPreferences p_sharedPreferences, final MainApplication p_application, final SafetyAlertTypeFilter p_safetyAlertFilter) {

		// Visibility reads the default shared preferences. p_sharedPreferences is read only for
		// the allowed-networks setting below.
		final SharedPreferences p_preferences = PreferenceManager.getDefaultSharedPreferences(p_application);
		final DataPointVisibilityProvider dataPointVisibilityProvider = new PoiVisibilityProvider(p_preferences, p_application.getPoiTypeManager());

		final GasSquareGasSettingsProvider gasSettingsProvider = new GasSquareGasSettingsProvider(p_application.getApplicationContext());

		// One parameter object is shared by all three search providers.
		final DoughnutSearchParameters doughnutSearchParameters = new DoughnutSearchParameters(0.0f, 1000.0f, 18.000f, 6000.0f, 16000.0f, 220.0f, 30.0f, 360.0f, 11.34317f, 100.0f, 1000.0f, 27.96f, 0.0f, 0.0f, 0.0f);

		LocalDataPointManager ldpm = new LocalDataPointManager(p_engine, p_application);

		final SearchDataPointProvider yelpDataPointProvider = new YelpDataPointProvider(p_engine, doughnutSearchParameters, dataPointVisibilityProvider);
		final SearchDataPointProvider gasDataPointProvider = new GasDataPointProvider(p_engine, doughnutSearchParameters, gasSettingsProvider, false);
		final SearchDataPointProvider motorMouthDataPointProvider = new MotorMouthDataPointProvider(p_engine, doughnutSearchParameters, gasSettingsProvider, false, false);

		// All three search providers get the same data-usage setting.
		yelpDataPointProvider.setMinimizeDataUsage(true);
		gasDataPointProvider.setMinimizeDataUsage(true);
		motorMouthDataPointProvider.setMinimizeDataUsage(true);

		ldpm.addProvider(LocalDataPointManager.ListType.TRAFFIC, LocalDataPointManager.ListType.AGGREGATEDALERT, null, 5.0f, new TrafficDataPointProvider(p_engine, p_appLocaliser));

		// The close safety alert provider names SAFETYALERTFAR, which is registered on the next
		// line. The two providers differ only in their boolean flag.
		ldpm.addProvider(LocalDataPointManager.ListType.SAFETYALERTCLOSE, LocalDataPointManager.ListType.AGGREGATEDALERT, LocalDataPointManager.ListType.SAFETYALERTFAR, 2.0f, new SafetyAlertDataPointProvider(p_engine, p_appLocaliser, false, p_safetyAlertFilter));
		ldpm.addProvider(LocalDataPointManager.ListType.SAFETYALERTFAR, null, null, 0.0f, new SafetyAlertDataPointProvider(p_engine, p_appLocaliser, true, p_safetyAlertFilter));

		ldpm.addProvider(LocalDataPointManager.ListType.YELP,LocalDataPointManager.ListType.AGGREGATEDSEARCH, null, 2.0f, yelpDataPointProvider);

		ldpm.addProvider(LocalDataPointManager.ListType.GAS_PRICES, LocalDataPointManager.ListType.AGGREGATEDSEARCH, null, 2.0f, gasDataPointProvider);
		ldpm.addProvider(LocalDataPointManager.ListType.MOTORMOUTH, LocalDataPointManager.ListType.AGGREGATEDSEARCH, null, 2.0f, motorMouthDataPointProvider);

		// Both aggregate providers take ldpm itself and are added after every provider that names
		// their list type.
		ldpm.addProvider(LocalDataPointManager.ListType.AGGREGATEDALERT, null, null, 0.0f, new AggregatedAlertDataPointProvider(ldpm));
		ldpm.addProvider(LocalDataPointManager.ListType.AGGREGATEDSEARCH, null, null, 0.0f, new AggregateSearchDataPointProvider(p_engine, ldpm));

		// When the key is unset, the "all networks" entry is used as the default, the same default
		// the change listener uses.
		final NetworkConnectivity.AllowedNetworks searchSquareAllowedNetworks = AllowedNetworksUtils.getAllowedNetworks(p_application, p_sharedPreferences.getString(p_application.getString(R.string.PREF_KEY_SQUAREUPDATES), p_application.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL)));
		// Only the search list types get this restriction; traffic and safety alert lists are not
		// touched by this call.
		ldpm.setAllowedNetworks(searchSquareAllowedNetworks, SEARCH_LIST_TYPES);

		return ldpm;

	}

	/**
	 * Creates a SharedPreferences.OnSharedPreferenceChangeListener which reacts to
	 * changes of the allowed networks setting.
	 *
	 * @param p_localDataPointManager The manager which shall be manipulated by the listener.
	 * @param p_context used to obtain further information on String resource IDs.
	 * @return The created instance, never null.
	 */

	public static SharedPreferences.OnSharedPreferenceChangeListener createSharedPreferencesListener(final LocalDataPointManager p_localDataPointManager, final Context p_context) {

		// Each call returns a new listener. SharedPreferences keeps registered listeners only
		// weakly, so the caller must hold a reference to this instance.
		return new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences p_sharedPreferences, String p_key) {
				// Reacts only to the square-updates key and applies the same default and list
				// types as create().
				if ( p_key.equals(p_context.getString(R.string.PREF_KEY_SQUAREUPDATES)) ) {
					final NetworkConnectivity.AllowedNetworks searchSquareAllowedNetworks = AllowedNetworksUtils.getAllowedNetworks(p_context, p_sharedPreferences.getString(p_key, p_context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL)));
					p_localDataPointManager.setAllowedNetworks(searchSquareAllowedNetworks, SEARCH_LIST_TYPES);
				}
			}

		};

	}

}
