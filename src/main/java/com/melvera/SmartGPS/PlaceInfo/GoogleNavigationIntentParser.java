package com.melvera.SmartGPS.PlaceInfo;

import android.content.Intent;
import android.net.Uri;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the destination of a navigation or map intent: "google.navigation:q=..." (also "ll=..."),
 * "geo:lat,lon", or "geo:lat,lon?q=..." where the query is a position ("lat,lon", optionally
 * followed by a "(label)" that names it) or an address. An address is looked up with the engine's
 * off-board search, around the geo position when it is not 0,0, else around the vehicle.
 */
public final class GoogleNavigationIntentParser {

	private static final String LOG_TAG = "GoogleNavigationIntentParser";

	private static final Pattern POSITION = Pattern.compile(
			"\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*");

	private GoogleNavigationIntentParser() {
	}

	/** Whether the intent names a destination in one of the forms that parse reads. */
	public static boolean canParseIntent(Intent intent) {
		return query(intent.getData()) != null;
	}

	/**
	 * @return the intent's destination, held for the caller; null when the intent holds none or
	 *         the off-board search finds nothing for its address
	 */
	public static Location parse(Intent intent, LocationResolver locationResolver,
			OffboardSearchFactory offboardSearchFactory) {
		String query = query(intent.getData());
		if (query == null) {
			return null;
		}
		Matcher position = POSITION.matcher(query);
		if (position.matches()) {
			MutableAddressComponents components = new MutableAddressComponents();
			// Marked with the off-board search's provider, as the places it finds are.
			MutableKeyValuePairs keyValuePairs = MutableKeyValuePairs.create();
			keyValuePairs.addValueForKey(OffboardSearchFactory.PROVIDER, "provider");
			try {
				// A label names the place, which the place screen shows as a POI's name.
				if (position.group(3) != null) {
					components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, position.group(3));
					components.addComponent(AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE, "poi");
				}
				return locationResolver.createUnsnappedLocation(new GeographicCoord(
						Double.parseDouble(position.group(1)), Double.parseDouble(position.group(2))),
						components, keyValuePairs);
			} finally {
				components.release();
				keyValuePairs.release();
			}
		}
		return findAddress(query, searchOrigin(intent.getData()), offboardSearchFactory);
	}

	/**
	 * The query of a navigation intent, or the position of a geo intent without one as "lat,lon";
	 * null for any other intent.
	 */
	private static String query(Uri uri) {
		if (uri == null || uri.getEncodedSchemeSpecificPart() == null) {
			return null;
		}
		String part = uri.getEncodedSchemeSpecificPart();
		String query = null;
		if ("google.navigation".equals(uri.getScheme())) {
			query = parameter(part, "q");
			if (query == null) {
				query = parameter(part, "ll");
			}
		} else if ("geo".equals(uri.getScheme())) {
			int start = part.indexOf('?');
			query = (start < 0) ? null : parameter(part.substring(start + 1), "q");
			if (query == null) {
				query = geoPosition(part);
			}
		}
		return (query == null || query.trim().isEmpty()) ? null : query;
	}

	/** The decoded value of the named parameter in "a=1&b=2" ("+" for a space), or null. */
	private static String parameter(String parameters, String name) {
		for (String parameter : parameters.split("&")) {
			if (parameter.startsWith(name + "=")) {
				return Uri.decode(parameter.substring(name.length() + 1).replace('+', ' '));
			}
		}
		return null;
	}

	/** The "lat,lon" of a geo intent's "lat,lon[,alt][;u=...][?...]", or null. */
	private static String geoPosition(String part) {
		String[] coordinates = part.split("[?;]", 2)[0].split(",");
		if (coordinates.length < 2) {
			return null;
		}
		String position = coordinates[0] + "," + coordinates[1];
		return POSITION.matcher(position).matches() ? position : null;
	}

	/** A geo intent's position unless 0,0, else the vehicle's, else 0,0. */
	private static GeographicCoord searchOrigin(Uri uri) {
		String position = "geo".equals(uri.getScheme()) ? geoPosition(uri.getEncodedSchemeSpecificPart()) : null;
		if (position != null) {
			String[] coordinates = position.split(",");
			GeographicCoord origin = new GeographicCoord(Double.parseDouble(coordinates[0]),
					Double.parseDouble(coordinates[1]));
			if (origin.getLatitude() != 0 || origin.getLongitude() != 0) {
				return origin;
			}
		}
		GPSLocation vehicle = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
		if (vehicle == null) {
			return new GeographicCoord(0, 0);
		}
		try {
			return vehicle.getPosition();
		} finally {
			vehicle.release();
		}
	}

	/** Waits for the off-board search and gives the Location of its best result, or null. */
	private static Location findAddress(String address, GeographicCoord origin,
			OffboardSearchFactory offboardSearchFactory) {
		SearchHandle search = offboardSearchFactory.createSpecialKeywordSearch(address, origin, 1, null, false);
		if (search == null) {
			Logger.w(LOG_TAG, "no off-board search for " + address);
			return null;
		}
		final Location[] found = new Location[1];
		final CountDownLatch done = new CountDownLatch(1);
		try {
			search.start(new SearchHandle.ISearchListener() {
				@Override
				public void onSearchProgress(SearchProgress progress, float radius, SearchResultList results) {
					if (progress == SearchProgress.SearchProgressContinuing) {
						return;
					}
					if (results.getResultCount() > 0) {
						SearchResult result = results.getResultItem(0);
						found[0] = result.getLocation();
						result.release();
					}
					done.countDown();
				}
			});
			done.await();
		} catch (InterruptedException e) {
			search.abort();
			Thread.currentThread().interrupt();
		} finally {
			search.release();
		}
		return found[0];
	}
}
