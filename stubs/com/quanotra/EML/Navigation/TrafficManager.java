package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.NetworkAdministrator.NetworkMetric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native navigation engine's TrafficManager: the traffic events that its
 * providers last gave for a position. An update asks the providers only while the manager is
 * enabled and the network in use (the network administrator's) is one of the allowed types (none
 * until set); otherwise the events stay as they were.
 */
public class TrafficManager {

    private final NetworkAdministrator mNetworkAdministrator;
    private final List<TrafficProvider> mProviders = new ArrayList<TrafficProvider>();
    private final List<NetworkMetric.NetworkType> mAllowedNetworkTypes = new ArrayList<NetworkMetric.NetworkType>();
    private List<TrafficEvent> mEvents = new ArrayList<TrafficEvent>();
    private boolean mEnabled;

    public TrafficManager(NetworkAdministrator networkAdministrator) {
        mNetworkAdministrator = networkAdministrator;
    }

    /** Holds a reference on the provider. */
    public synchronized void addProvider(TrafficProvider provider) {
        provider.retain();
        mProviders.add(provider);
    }

    public synchronized void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public synchronized void setAllowedNetworkTypes(List<NetworkMetric.NetworkType> types) {
        mAllowedNetworkTypes.clear();
        mAllowedNetworkTypes.addAll(types);
    }

    /** Asks the providers for the events around the position, when allowed to. */
    public synchronized void update(GeographicCoord position) {
        NetworkMetric network = mNetworkAdministrator.getNetworkToUse();
        try {
            if (!mEnabled || !mAllowedNetworkTypes.contains(network.getNetworkType())) {
                return;
            }
        } finally {
            network.release();
        }
        List<TrafficEvent> events = new ArrayList<TrafficEvent>();
        for (TrafficProvider provider : mProviders) {
            events.addAll(provider.request(position));
        }
        mEvents = events;
    }

    /** The events of the last update. */
    public synchronized List<TrafficEvent> getTrafficEvents() {
        return new ArrayList<TrafficEvent>(mEvents);
    }
}
