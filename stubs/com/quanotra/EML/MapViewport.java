package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableFloat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native navigation engine's MapViewport, the map that the engine draws into a GL surface.
 * It keeps the camera: the position shown at the anchor point, the heading shown up, the map size (metres
 * across the width at the position) and 3D mode; converts between screen and world with Web Mercator; and
 * records the icons, routes and destinations shown on it. There is no renderer: {@link #render()} draws
 * nothing, camera changes take effect at once (no animation or smoothing), 3D mode does not tilt the
 * conversion, and what only the drawing would show (theme, location indicator, POI visibility, overlays,
 * traffic and safety-alert icons) is taken and dropped. Made by {@link Engine#createMapViewport}, which lists
 * it until it is destroyed.
 */
public class MapViewport {

    /** The weather layer drawn over the map. */
    public enum WeatherOverlay {
        WeatherOverlay_NONE
    }

    /** How the position is drawn. */
    public enum LocationIndicatorType {
        LocationIndicatorType_VEHICLE,
        LocationIndicatorType_PEDESTRIAN
    }

    /** Where the drawn position comes from (none while there is no current fix). */
    public enum LocationIndicatorSource {
        LocationIndicatorSource_NONE,
        LocationIndicatorSource_FREE,
        LocationIndicatorSource_NAVIGATION,
        LocationIndicatorSource_SIMULATION
    }

    /** An icon on the map. */
    public static final class Icon {
        public final GeographicCoord mPosition;
        /** A POIIconType, SafetyAlert.Type or traffic event type. */
        public final Enum<?> mType;
        public final int mNumber;
        public final int mPriority;
        public final String mLabel;

        Icon(GeographicCoord position, Enum<?> type, int number, int priority, String label) {
            mPosition = position;
            mType = type;
            mNumber = number;
            mPriority = priority;
            mLabel = label;
        }
    }

    /** A route on the map. */
    public static final class Route {
        public final List<GeographicCoord> mPath;
        public final int mStyle;
        public final boolean mDimmed;
        public final boolean mManeuvers;

        Route(List<GeographicCoord> path, int style, boolean dimmed, boolean maneuvers) {
            mPath = path;
            mStyle = style;
            mDimmed = dimmed;
            mManeuvers = maneuvers;
        }
    }

    private static final String LOG_TAG = "MapViewport";
    /** The sphere of Web Mercator, in metres. */
    private static final double EARTH_RADIUS = 6378137.0;
    /** Metres across the width. */
    private static final float DEFAULT_MAP_SIZE = 1000.0f;
    private static final float MIN_MAP_SIZE = 20.0f;
    private static final float MAX_MAP_SIZE = 40000000.0f;

    private final Engine mEngine;
    private int mWidth;
    private int mHeight;
    /** The position, in Web Mercator metres. */
    private double mX;
    private double mY;
    private float mHeading;
    private float mMapSize = DEFAULT_MAP_SIZE;
    private boolean m3DMode;
    private float mAnchorX;
    private float mAnchorY;
    /** The world point (Web Mercator metres) held under the finger while a drag lasts. */
    private double[] mDragPoint;
    private int mNextId = 1;
    private final Map<Integer, Icon> mIcons = new TreeMap<Integer, Icon>();
    private final Map<Integer, Route> mRoutes = new TreeMap<Integer, Route>();
    private final List<GeographicCoord> mDestinations = new ArrayList<GeographicCoord>();

    /** The anchor starts at the centre. */
    MapViewport(Engine engine, int width, int height, Theme theme) {
        mEngine = engine;
        mWidth = width;
        mHeight = height;
        mAnchorX = width / 2.0f;
        mAnchorY = height / 2.0f;
        setTheme(theme);
    }

    public synchronized void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Forgets everything it shows; the engine no longer lists it. */
    public synchronized void destroy() {
        mIcons.clear();
        mRoutes.clear();
        mDestinations.clear();
        mEngine.removeMapViewport(this);
    }

    /** Seconds since the last update: nothing animates, so nothing changes. */
    public void update(float timeInterval) {
    }

    /** Draws nothing. */
    public void render() {
    }

    public void setTheme(Theme theme) {
        Logger.d(LOG_TAG, "theme " + theme);
    }

    /** The move is made at once, whether immediate or not. */
    public synchronized void setPosition(GeographicCoord position, boolean immediate) {
        mX = mercatorX(position.getLongitude());
        mY = mercatorY(position.getLatitude());
    }

    public synchronized GeographicCoord getPosition() {
        return coord(mX, mY);
    }

    /** Degrees clockwise from north, shown up. */
    public synchronized void setHeading(float heading) {
        mHeading = heading;
    }

    public synchronized float getHeading() {
        return mHeading;
    }

    /** Metres across the width at the position, kept within the engine's zoom range. */
    public synchronized void setMapSize(float mapSize) {
        mMapSize = Math.max(MIN_MAP_SIZE, Math.min(MAX_MAP_SIZE, mapSize));
    }

    public synchronized float getMapSize() {
        return mMapSize;
    }

    public synchronized void set3DMode(boolean is3D) {
        m3DMode = is3D;
    }

    public synchronized boolean get3DMode() {
        return m3DMode;
    }

    /** The screen point (pixels) at which the position is shown. */
    public synchronized void setAnchorPosition(float x, float y, boolean animate) {
        mAnchorX = x;
        mAnchorY = y;
    }

    public synchronized void getAnchorPosition(MutableFloat x, MutableFloat y) {
        x.mValue = mAnchorX;
        y.mValue = mAnchorY;
    }

    public synchronized void convertWorldToScreen(GeographicCoord position, MutableFloat x, MutableFloat y) {
        double dx = mercatorX(position.getLongitude()) - mX;
        // the nearer way round the world
        if (dx > Math.PI * EARTH_RADIUS) {
            dx -= 2 * Math.PI * EARTH_RADIUS;
        } else if (dx < -Math.PI * EARTH_RADIUS) {
            dx += 2 * Math.PI * EARTH_RADIUS;
        }
        double east = dx / unitsPerPixel();
        double north = (mercatorY(position.getLatitude()) - mY) / unitsPerPixel();
        double heading = Math.toRadians(mHeading);
        x.mValue = (float) (mAnchorX + east * Math.cos(heading) - north * Math.sin(heading));
        y.mValue = (float) (mAnchorY - east * Math.sin(heading) - north * Math.cos(heading));
    }

    public synchronized GeographicCoord convertScreenToWorld(float x, float y) {
        double[] world = screenToMercator(x, y);
        return coord(world[0], world[1]);
    }

    /** Fits the rectangle around the anchor, north up; a single point keeps the map size, an empty rectangle changes nothing. */
    public synchronized void showRectangle(GeographicRect rect) {
        if (rect.isEmpty()) {
            return;
        }
        double west = mercatorX(rect.getMinLongitude());
        double east = mercatorX(rect.getMaxLongitude());
        double south = mercatorY(rect.getMinLatitude());
        double north = mercatorY(rect.getMaxLatitude());
        mX = (west + east) / 2;
        mY = (south + north) / 2;
        mHeading = 0.0f;
        double units = Math.max((east - west) / 2 / Math.min(mAnchorX, mWidth - mAnchorX),
                (north - south) / 2 / Math.min(mAnchorY, mHeight - mAnchorY));
        if (units > 0) {
            // a tenth more, as a margin
            setMapSize((float) (1.1 * units * mWidth / Math.cosh(mY / EARTH_RADIUS)));
        }
    }

    /** A drag holds the world point under the screen point where it starts under the finger. */
    public synchronized void startDragManipulation(float x, float y) {
        mDragPoint = screenToMercator(x, y);
    }

    /** Moves the map so that the held world point is under this screen point. */
    public synchronized void continueDragManipulation(float x, float y) {
        if (mDragPoint != null) {
            // twice, as the scale changes with the latitude moved to
            for (int i = 0; i < 2; i++) {
                double[] under = screenToMercator(x, y);
                mX += mDragPoint[0] - under[0];
                mY += mDragPoint[1] - under[1];
            }
        }
    }

    public synchronized void finishDragManipulation() {
        mDragPoint = null;
    }

    /** The position is not smoothed here, so there is nothing to freeze. */
    public void freezeLocationSmoothing() {
    }

    public void updateLocationIndicator(LocationIndicatorType type, LocationIndicatorSource source,
                                        GeographicCoord position, float heading) {
    }

    public void setPOIIconVisibility(POIIconType type, boolean visible) {
    }

    public void setWeatherOverlay(WeatherOverlay overlay) {
    }

    public void setShowTrafficIcons(boolean show) {
    }

    public void setShowSafetyAlerts(boolean show) {
    }

    /** @return the icon's id on this viewport */
    public synchronized int addIcon(GeographicCoord position, Enum<?> type, int number, int priority, String label) {
        mIcons.put(mNextId, new Icon(position, type, number, priority, label));
        return mNextId++;
    }

    public synchronized void removeIcon(int id) {
        mIcons.remove(id);
    }

    /** The route's path is copied: the route may be released after. @return its id on this viewport */
    public synchronized int addRoute(RouteResult route, int style, boolean dimmed, boolean maneuvers) {
        mRoutes.put(mNextId, new Route(route.getPathPoints(null), style, dimmed, maneuvers));
        return mNextId++;
    }

    public synchronized void removeRoute(int id) {
        mRoutes.remove(id);
    }

    /** The flags of the places a route leads to, in place of those before. */
    public synchronized void setDestinations(List<Location> destinations) {
        mDestinations.clear();
        for (Location destination : destinations) {
            mDestinations.add(destination.getPosition());
        }
    }

    /** The icons shown, by id. */
    public synchronized Map<Integer, Icon> getIcons() {
        return new TreeMap<Integer, Icon>(mIcons);
    }

    /** The routes shown, by id. */
    public synchronized Map<Integer, Route> getRoutes() {
        return new TreeMap<Integer, Route>(mRoutes);
    }

    public synchronized List<GeographicCoord> getDestinations() {
        return new ArrayList<GeographicCoord>(mDestinations);
    }

    /** Web Mercator metres a pixel, at the position. */
    private double unitsPerPixel() {
        return mMapSize / mWidth * Math.cosh(mY / EARTH_RADIUS);
    }

    private double[] screenToMercator(float x, float y) {
        double right = x - mAnchorX;
        double up = mAnchorY - y;
        double heading = Math.toRadians(mHeading);
        double east = right * Math.cos(heading) + up * Math.sin(heading);
        double north = up * Math.cos(heading) - right * Math.sin(heading);
        return new double[] {mX + east * unitsPerPixel(), mY + north * unitsPerPixel()};
    }

    private static double mercatorX(double longitude) {
        return EARTH_RADIUS * Math.toRadians(longitude);
    }

    private static double mercatorY(double latitude) {
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static GeographicCoord coord(double x, double y) {
        double longitude = Math.toDegrees(x / EARTH_RADIUS);
        // back into -180..180
        longitude = longitude - 360 * Math.floor((longitude + 180) / 360);
        return new GeographicCoord(Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2), longitude);
    }
}
