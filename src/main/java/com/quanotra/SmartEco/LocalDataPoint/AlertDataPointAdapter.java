/*
 * Binds an AlertDataPoint to the views of a square. SquareStatusAdapter calls bindView for each
 * field, and each case chooses between the safety alert's data and the traffic event's, depending
 * on which of the two the point holds. Icons and names of alerts come from a fixed per-type table;
 * traffic events get their icon from their severity.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows safety alerts and traffic events in a square: the alert's icon and name with the speed
 * limit signed there under the icon, or the event's icon (a jam from severity 2 on, else slow
 * traffic), description and delay (the events carry none: unknown); and the distance.
 */
public class AlertDataPointAdapter extends SquareStatusAdapter<AlertDataPoint, AlertDataPointAdapter.FieldName> {

    /** The fields a square shows. */
    public enum FieldName {
        /**
         * Each name is matched to a view ID through the fieldViewIdMap that the constructor passes
         * up.
         */
        FIELD_ICON,
        FIELD_DELAY,
        FIELD_ALERT,
        FIELD_DISTANCEUNIT,
        FIELD_DISTANCEVALUE,
        FIELD_ICONTEXT
    }

    /** Each alert type's icon and name. */
    private static final Map<SafetyAlert.Type, int[]> ALERTS = new EnumMap<SafetyAlert.Type, int[]>(SafetyAlert.Type.class);

    static {
        // In each row, index 0 is the drawable and index 1 the name string. Some types share an
        // icon and differ only by name, as the two mobile camera types do here.
        ALERTS.put(SafetyAlert.Type.TYPE_SPEED_FIXED, new int[] {R.drawable.adp_localdatapointresources_alertspeedcam_icon, R.string.ID_ALERT_SQUARE_SPEED_FIXED});
        ALERTS.put(SafetyAlert.Type.TYPE_SPEED_MOBILE, new int[] {R.drawable.adp_localdatapointresources_alertspeedcammobile_icon, R.string.ID_ALERT_SQUARE_SPEED_MOBILE});
        ALERTS.put(SafetyAlert.Type.TYPE_SPEED_KNOWN_MOBILE, new int[] {R.drawable.adp_localdatapointresources_alertspeedcammobile_icon, R.string.ID_ALERT_SQUARE_SPEED_KNOWN_MOBILE});
        ALERTS.put(SafetyAlert.Type.TYPE_SPEED_AVERAGE, new int[] {R.drawable.adp_localdatapointresources_alertaveragespeedcamera_icon, R.string.ID_ALERT_SQUARE_SPEED_AVERAGE});
        ALERTS.put(SafetyAlert.Type.TYPE_SPEED_TRAP, new int[] {R.drawable.adp_localdatapointresources_alertspeedtrap_icon, R.string.ID_ALERT_SQUARE_SPEED_TRAP});
        ALERTS.put(SafetyAlert.Type.TYPE_SPEED_CHECK, new int[] {R.drawable.adp_localdatapointresources_alertspeedcheck_icon, R.string.ID_ALERT_SQUARE_SPEED_CHECK});
        ALERTS.put(SafetyAlert.Type.TYPE_SPEED_BUMP, new int[] {R.drawable.adp_localdatapointresources_alertspeedbumps_icon, R.string.ID_ALERT_SQUARE_SPEED_BUMP});
        ALERTS.put(SafetyAlert.Type.TYPE_RED_LIGHT, new int[] {R.drawable.adp_localdatapointresources_alertredlightcam_icon, R.string.ID_ALERT_SQUARE_RED_LIGHT});
        ALERTS.put(SafetyAlert.Type.TYPE_RED_LIGHT_AND_SPEED, new int[] {R.drawable.adp_localdatapointresources_alertredlightspeedcam_icon, R.string.ID_ALERT_SQUARE_RED_LIGHT_AND_SPEED});
        ALERTS.put(SafetyAlert.Type.TYPE_SCHOOL_ZONE, new int[] {R.drawable.adp_localdatapointresources_alertschool_icon, R.string.ID_ALERT_SQUARE_SCHOOL_ZONE});
        ALERTS.put(SafetyAlert.Type.TYPE_RAILROAD_CROSSING, new int[] {R.drawable.adp_localdatapointresources_alertrailroad_icon, R.string.ID_ALERT_SQUARE_RAILROAD_CROSSING});
    }

    /**
     * The adapter adds nothing of its own: every argument, including the settings key, the
     * disabled value and the list type, goes to SquareStatusAdapter.
     */
    public AlertDataPointAdapter(Context context, IResourceProvider res, int defaultListItemLayout,
                                 Map<FieldName, Integer> fieldViewIdMap, int settingsKey, int settingsDisabledValue,
                                 LocalDataPointManager.ListType type, EmptyViewResources emptyViewResources) {
        super(context, res, defaultListItemLayout, fieldViewIdMap, settingsKey, settingsDisabledValue, type,
                emptyViewResources);
    }

    @Override
    protected void bindView(int position, View v, FieldName field, AlertDataPoint item) {
        // Only one of alert and event is non-null, because each AlertDataPoint constructor sets
        // one and leaves the other null; the branches below rely on this.
        SafetyAlert alert = item.getSafetyAlert();
        TrafficEvent event = item.getTrafficEvent();
        switch (field) {
            // For an event, severity 2 or more shows the jam icon, so severity 1 shows slow
            // traffic and severity 3 a jam.
            case FIELD_ICON:
                ((ImageView) v).setImageResource((alert != null) ? ALERTS.get(alert.mType)[0]
                        : (event.mSeverity >= 2) ? R.drawable.adp_localdatapointresources_alerttrafficjam_icon
                        : R.drawable.adp_localdatapointresources_trafficslow_icon);
                break;
            case FIELD_ALERT:
                if (alert != null) {
                    ((TextView) v).setText(ALERTS.get(alert.mType)[1]);
                } else {
                    ((TextView) v).setText(event.mDescription);
                }
                break;
            // The speed limit is converted to the display units by UnitFormat. The field is set to
            // empty for events and for alerts without a limit, so a reused view shows no old
            // number.
            case FIELD_ICONTEXT:
                ((TextView) v).setText((alert != null && alert.mSpeedLimit != null) ? String.valueOf(UnitFormat.speedInUnits(alert.mSpeedLimit)) : "");
                break;
            // Every event gets the unknown-delay string, and alerts get an empty field.
            case FIELD_DELAY:
                if (event != null) {
                    ((TextView) v).setText(R.string.ID_TRAFFIC_UNKNOWN_DELAY);
                } else {
                    ((TextView) v).setText("");
                }
                break;
            case FIELD_DISTANCEVALUE:
            case FIELD_DISTANCEUNIT:
                // Both distance fields take the same distance; the flag decides whether this view
                // shows the unit or the value.
                bindDistance(v, item.getDistance(), field == FieldName.FIELD_DISTANCEUNIT);
                break;
        }
    }
}
