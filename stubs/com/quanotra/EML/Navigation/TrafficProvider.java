package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.MapData;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native navigation engine's TrafficProvider, the client of a traffic server:
 * there is no server, so it answers with the traffic events of the map data within {@link #RADIUS}
 * of the position asked about. Its properties (the server's url, the provider table) are kept.
 * Reference counted; the creator holds the first reference.
 */
public class TrafficProvider implements ReferenceCountable {

    /** Metres around the position that a request covers. */
    public static final float RADIUS = 50000f;

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final MapData mMapData;
    private final Map<String, String> mProperties = new HashMap<String, String>();

    TrafficProvider(MapData mapData) {
        mMapData = mapData;
    }

    public synchronized void setProperty(String key, String value) {
        mProperties.put(key, value);
    }

    /** The events around the position. */
    List<TrafficEvent> request(GeographicCoord position) {
        List<TrafficEvent> events = new ArrayList<TrafficEvent>();
        for (int i = 0; i < mMapData.mTraffic.size(); i++) {
            MapData.Traffic traffic = mMapData.mTraffic.get(i);
            if (SafetyAlertsManager.distance(position, traffic.mPosition) <= RADIUS) {
                events.add(new TrafficEvent(i, traffic.mSeverity, traffic.mPosition, traffic.mDescription));
            }
        }
        return events;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    @Override
    public synchronized void release() {
        mRefCount.release();
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
