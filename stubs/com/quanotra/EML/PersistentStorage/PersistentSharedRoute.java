package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's PersistentSharedRoute: a route shared between devices, as it is stored:
 * its waypoints (retained) with a flag each, how many of them are completed, its route option, a
 * sequence number that a new route raises and the time it was last changed. The creator holds the
 * first reference; the last release gives back the waypoints.
 */
public class PersistentSharedRoute implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final SmartList<Location> mWaypoints = new SmartList<Location>();
    private final List<Integer> mWaypointFlags;
    private final int mCompletedWaypoints;
    private final int mSequenceNumber;
    private final RouteUserPreferences.Preset mPreset;
    private long mModificationTime = System.currentTimeMillis();

    private PersistentSharedRoute(List<Location> waypoints, List<Integer> waypointFlags, int completedWaypoints,
                                  int sequenceNumber, RouteUserPreferences.Preset preset) {
        mWaypoints.addAllNonRetained(waypoints);
        mWaypointFlags = new ArrayList<Integer>(waypointFlags);
        mCompletedWaypoints = completedWaypoints;
        mSequenceNumber = sequenceNumber;
        mPreset = preset;
    }

    /** A route changed now, retaining the waypoints. */
    public static PersistentSharedRoute create(List<Location> waypoints, List<Integer> waypointFlags,
                                               int completedWaypoints, int sequenceNumber,
                                               RouteUserPreferences.Preset preset) {
        return new PersistentSharedRoute(waypoints, waypointFlags, completedWaypoints, sequenceNumber, preset);
    }

    /** The waypoints in order, each retained for the caller. */
    public List<Location> getWaypoints() {
        List<Location> waypoints = new ArrayList<Location>(mWaypoints);
        for (Location waypoint : waypoints) {
            waypoint.retain();
        }
        return waypoints;
    }

    public List<Integer> getWaypointFlags() {
        return new ArrayList<Integer>(mWaypointFlags);
    }

    public int getCompletedWaypoints() {
        return mCompletedWaypoints;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public RouteUserPreferences.Preset getPreset() {
        return mPreset;
    }

    public void setModificationTimestamp(UnixTime time) {
        mModificationTime = time.getMilliseconds();
    }

    public long getModificationTimestampInMilis() {
        return mModificationTime;
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        if (!mRefCount.release()) {
            mWaypoints.release();
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
