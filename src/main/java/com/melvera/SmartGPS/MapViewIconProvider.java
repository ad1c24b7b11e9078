/*
 * Keeps the map's icons in step with local data points: onChanged turns each data point into a
 * MapIcon, retaining the point, and posts the list to the Handler thread. There update compares it
 * with the icons already added, adds the new ones, removes those no longer present, and releases
 * one reference for each dropped or duplicate icon. A visibility change runs update with an empty
 * list, which clears every added icon. close removes and releases all icons, and icons still
 * queued when it runs are released instead of shown.
 */
package com.melvera.SmartGPS;

import android.os.Handler;
import android.util.Pair;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.Logger;

import java.io.Closeable;
import java.util.ArrayList;

public class MapViewIconProvider implements LocalDataPointManager.LocalDataPointListener, Closeable {

	private static final String TAG = "MapViewIconProvider";
	private final MapController mMapController;
	private final Handler mHandler = new Handler();
	/**
	 * Each entry pairs the id returned by addIcon with its icon; each icon here holds one retained
	 * reference to its data point.
	 */
	private final ArrayList<Pair<Integer, MapIcon>> mAddedIcons = new ArrayList<Pair<Integer, MapIcon>>();
	/**
	 * Volatile because close and the posted runnables may run on different threads.
	 */
	private volatile boolean mClosed = false;

	public MapViewIconProvider(MapController mapController,
			PoiMapVisibilityProvider visibilityProvider) {
		mMapController = mapController;
		mPoiMapVisibilityProvider = visibilityProvider;
		mPoiMapVisibilityProvider
				.addChangeListener(new DataPointVisibilityProvider.OnChangeListener() {

					@Override
					public void onDataPointVisibilityChange() {
						update(new ArrayList<MapIcon>());
					}
				});
	}

	/**
	 * Takes ownership of the references held by mapIcons; matching with existing icons uses
	 * MapIcon equality through indexOf.
	 */
	private void update(ArrayList<MapIcon> mapIcons) {
		ArrayList<Pair<Integer, MapIcon>> toDelete = new ArrayList<Pair<Integer, MapIcon>>();
		for (Pair<Integer, MapIcon> iter : mAddedIcons) {
			final int index = mapIcons.indexOf(iter.second);
			if (index < 0)
				toDelete.add(iter);
			else {
				// already shown; drop the extra reference taken for the new icon
				((ReferenceCountable) mapIcons.get(index).getObject()).release();
				mapIcons.remove(index);
			}
		}
		// Returns before opening an icon transaction when nothing is to be added or removed.
		if (mapIcons.isEmpty() && toDelete.isEmpty())
			return;
		// Removals and additions share one transaction; endIconTransaction is in finally so a
		// throwing call still closes it.
		mMapController.beginIconTransaction();
		try {
			if (!toDelete.isEmpty()) {
				for (Pair<Integer, MapIcon> iter : toDelete) {
					mMapController.removeIcon(iter.first);
					mAddedIcons.remove(iter);
					((ReferenceCountable) iter.second.getObject()).release();
				}
			}

			if (!mapIcons.isEmpty()) {
				for (MapIcon mapIcon : mapIcons)
					mAddedIcons.add(new Pair<Integer, MapIcon>(
							mMapController.addIcon(mapIcon), mapIcon));
			}
		} finally {
			mMapController.endIconTransaction();
		}
	}

	private final PoiMapVisibilityProvider mPoiMapVisibilityProvider;

	@Override
	public void onChanged(LocalDataPointManager.LocalDataPointList newData) {
		final ArrayList<MapIcon> mapIcons = new ArrayList<MapIcon>();
		for (LocalDataPointManager.LocalDataPoint dataPoint : newData) {
			MapIconTypeInfo info = null;
			switch (dataPoint.getDataPointType()) {
			case TRAFFIC:
				AlertDataPoint alertDataPoint = (AlertDataPoint) dataPoint;
				info = new MapIconTypeInfo(
						TrafficEvent.EventType.values()[alertDataPoint
								.getTrafficEvent().getEventType().ordinal()]);
				break;
			case SAFETY_ALERT:
				alertDataPoint = (AlertDataPoint) dataPoint;
				info = new MapIconTypeInfo(
						SafetyAlert.Type.values()[alertDataPoint
								.getSafetyAlert().mType.ordinal()]);
				break;
			case YELP:
			case FOURSQUARE:
			case MENUMANIA:
			case GASBUDDY:
			case AGGREGATED_SEARCH:
				final SearchDataPoint searchDataPoint = (SearchDataPoint) dataPoint;
				// Search points get an icon only if the map visibility provider shows them,
				// otherwise info stays null and the point is skipped.
				if (mPoiMapVisibilityProvider
						.isDataPointVisible(searchDataPoint)) {
					POIIconType poiIconType = mPoiMapVisibilityProvider
							.getPoiIconType(searchDataPoint);
					info = new MapIconTypeInfo(
							POIIconType.values()[poiIconType.ordinal()]);
				}
				break;
			default:
				Logger.e(TAG, "Unhandled LocalDataPoint icon type");
				assert (false);
			}
			if (info != null) {
				// One reference per icon, released later by update, close or the closed check
				// below.
				dataPoint.retain();
				mapIcons.add(new MapIcon(dataPoint.getPosition(), info, -1, -1,
						null, dataPoint));
			}
		}
		// Icons are built on the calling thread but applied on the Handler's thread, where
		// mAddedIcons is changed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// After close no icons should be added, so the references retained for this batch
				// are released here.
				if (mClosed) {
					for (MapIcon mapIcon : mapIcons)
						((ReferenceCountable) mapIcon.getObject()).release();
					return;
				}
				update(mapIcons);
			}
		});
	}

	@Override
	public void onDistancesUpdated(LocalDataPointManager.LocalDataPointList newData) {
		// Distance updates are treated as a full new list.
		onChanged(newData);
	}

	@Override
	public void close() {
		// Set first so runnables already queued release their icons instead of adding them.
		mClosed = true;
		for (Pair<Integer, MapIcon> iter : mAddedIcons) {
			mMapController.removeIcon(iter.first);
			((ReferenceCountable) iter.second.getObject()).release();
		}
		mAddedIcons.clear();
	}
}
