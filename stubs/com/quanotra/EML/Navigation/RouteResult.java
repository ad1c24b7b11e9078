package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import com.quanotra.EML.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's RouteResult: a calculated route of straight legs from the position it
 * started at through its destinations, with an instruction at each of those points, its length
 * along great circles and its time at the speed of its preset. The creator holds the first
 * reference; the last release gives back the instructions.
 */
public class RouteResult implements ReferenceCountable {

    private static final double EARTH_RADIUS = 6371008.8;

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final RouteUserPreferences mPrefs;
    /** The start, then each destination. */
    final List<GeographicCoord> mPoints;
    /** One for each point. */
    final List<GuidanceInstruction> mInstructions;
    /** Metres from the start to each point. */
    final long[] mDistances;

    /** The places routed to, one for each point after the start (held by the route). */
    private final List<Location> mDestinations;

    RouteResult(RouteUserPreferences prefs, List<GeographicCoord> points, List<GuidanceInstruction> instructions,
                List<Location> destinations) {
        mPrefs = prefs;
        mDestinations = destinations;
        mPoints = points;
        mInstructions = instructions;
        mDistances = new long[points.size()];
        double sum = 0;
        for (int i = 1; i < points.size(); i++) {
            sum += metres(points.get(i - 1), points.get(i));
            mDistances[i] = Math.round(sum);
        }
    }

    /** The places the route leads to, each retained for the caller. */
    public List<Location> getDestinations() {
        List<Location> destinations = new ArrayList<Location>(mDestinations);
        for (Location destination : destinations) {
            destination.retain();
        }
        return destinations;
    }

    /** The stand-in reads its maps from local files: nothing is left to download. */
    public double getDownloadProgress() {
        return 1.0;
    }

    public RouteUserPreferences getUserPrefs() {
        return mPrefs;
    }

    /** A result has a path and its instructions from the start. */
    public boolean hasFirstGuidance() {
        return true;
    }

    /** Metres. */
    public long getDistance() {
        return mDistances[mDistances.length - 1];
    }

    /** Seconds. */
    public long getTime() {
        return seconds(getDistance());
    }

    /** The given position, if any, then the route's points from its start. */
    public List<GeographicCoord> getPathPoints(GeographicCoord position) {
        List<GeographicCoord> points = new ArrayList<GeographicCoord>();
        if (position != null) {
            points.add(position);
        }
        points.addAll(mPoints);
        return points;
    }

    long seconds(double metres) {
        return Math.round(metres / mPrefs.mPreset.mSpeed);
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        if (!mRefCount.release()) {
            for (GuidanceInstruction instruction : mInstructions) {
                instruction.release();
            }
            for (Location destination : mDestinations) {
                destination.release();
            }
        }
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }

    /** Great-circle distance in metres. */
    public static double metres(GeographicCoord a, GeographicCoord b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Initial bearing from a to b, in degrees clockwise from north. */
    static double bearing(GeographicCoord a, GeographicCoord b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    /** Metres from p to the leg from a to b, on a flat map around a (legs are short). */
    static double metresFromLeg(GeographicCoord p, GeographicCoord a, GeographicCoord b) {
        double scale = Math.toRadians(EARTH_RADIUS);
        double cos = Math.cos(Math.toRadians(a.getLatitude()));
        double bx = (b.getLongitude() - a.getLongitude()) * cos * scale;
        double by = (b.getLatitude() - a.getLatitude()) * scale;
        double px = (p.getLongitude() - a.getLongitude()) * cos * scale;
        double py = (p.getLatitude() - a.getLatitude()) * scale;
        double lengthSquared = bx * bx + by * by;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
        return Math.hypot(px - t * bx, py - t * by);
    }
}
