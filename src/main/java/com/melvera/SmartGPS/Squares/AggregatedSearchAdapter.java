/*
 * Shows aggregated search results with a row layout chosen from each item's provider name. The
 * constructor registers each layout with the base adapter and stores the value addLayout returns
 * in a case-insensitive map keyed by provider name. getItemViewType looks up the provider of the
 * item at a position and returns view type 0 when the name is not in the map.
 */
package com.melvera.SmartGPS.Squares;

import android.content.Context;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.SquareStatusAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;
import java.util.TreeMap;

/*
 * Base implementation of an adapter for AggregatedSearch data points.
 */
public class AggregatedSearchAdapter extends SearchDataPointAdapter{
	/**
	 * Keys compare case-insensitively, so "yelp" and "Yelp" find the same entry. Each value is
	 * returned as the view type.
	 */
	Map<String, Integer> mTypeMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
	
	public AggregatedSearchAdapter(Context context,
			IResourceProvider res, int defaultListItemLayout,
			Map<SearchDataPointAdapter.FieldName, Integer> fieldViewIdMap, int settingsKey,
			int settingsDisabledValue, LocalDataPointManager.ListType type,
			SquareStatusAdapter.EmptyViewResources emptyViewResources) {
		super(context, res, defaultListItemLayout, fieldViewIdMap, settingsKey,
				settingsDisabledValue, type, emptyViewResources);
		mTypeMap.put("Gas prices", addLayout(R.layout.square_gas));
		mTypeMap.put("MotorMouth", addLayout(R.layout.square_gas));
		mTypeMap.put("MenuMania", addLayout(R.layout.square_menumania));
		mTypeMap.put("Yelp", addLayout(R.layout.square_yelp));
	}
	
	@Override
	public int getItemViewType(int position) {
		//TODO this is not real efficient, consider caching.
		SearchDataPoint item = getItem(position);
		try {
			String type = item.getProviderName();
			return mTypeMap.containsKey(type) ? mTypeMap.get(type) : 0;
		} finally {
			// The item is released in finally, after its provider name has been read, so it is
			// released even if getProviderName throws.
			item.release();
		}
	}
}
