package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.POIIconType;

/**
 * Which picture a map icon shows: one of the engine's POI icons, safety-alert icons or traffic-event icons.
 */
public final class MapIconTypeInfo {

    final Enum<?> mType;

    public MapIconTypeInfo(final POIIconType poiIconType) {
        mType = poiIconType;
    }

    public MapIconTypeInfo(final SafetyAlert.Type safetyAlertType) {
        mType = safetyAlertType;
    }

    public MapIconTypeInfo(final TrafficEvent.EventType trafficEventType) {
        mType = trafficEventType;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof MapIconTypeInfo && ((MapIconTypeInfo) other).mType == mType;
    }

    @Override
    public int hashCode() {
        return mType.hashCode();
    }
}
