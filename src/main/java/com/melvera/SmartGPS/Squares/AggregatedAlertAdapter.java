/*
 * Adds a second row layout to the alert list adapter and picks one per row: rows whose data point
 * has a traffic event use the traffic square layout's view type, the rest view type 0.
 */
package com.melvera.SmartGPS.Squares;

import android.content.Context;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SquareStatusAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;

/**
 * The adapter of the aggregated alerts square: traffic events in the traffic square's layout,
 * safety alerts in the default one.
 */
public class AggregatedAlertAdapter extends AlertDataPointAdapter {

    /**
     * The view type that addLayout gave for the traffic square layout, returned for traffic rows.
     */
    private final int mTrafficViewType;

    public AggregatedAlertAdapter(Context context, IResourceProvider res, int defaultListItemLayout,
                                  Map<AlertDataPointAdapter.FieldName, Integer> fieldViewIdMap, int settingsKey,
                                  int settingsDisabledValue, LocalDataPointManager.ListType type,
                                  SquareStatusAdapter.EmptyViewResources emptyViewResources) {
        super(context, res, defaultListItemLayout, fieldViewIdMap, settingsKey, settingsDisabledValue, type,
                emptyViewResources);
        // The value addLayout returns is kept so getItemViewType can hand it back for rows that
        // hold traffic events.
        mTrafficViewType = addLayout(R.layout.square_traffic);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem hands back a reference that is released in the finally block, so it is dropped
        // even if getTrafficEvent throws.
        AlertDataPoint item = getItem(position);
        try {
            return (item.getTrafficEvent() != null) ? mTrafficViewType : 0;
        } finally {
            item.release();
        }
    }
}
