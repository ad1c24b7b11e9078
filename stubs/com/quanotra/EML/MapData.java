package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native navigation engine's map data: the records of the map data file (format
 * at the top of stubs/bundles/maps/1/california/mapdata.txt) read into places, safety alerts,
 * traffic events and map areas. Optional numbers left empty are null; a place's url type may be
 * left off.
 */
public final class MapData {

    /** A map the data holds: its version, its area's name and its bounds. */
    public static final class MapArea {
        public final String mVersion;
        public final String mName;
        public final GeographicCoord mSouthWest;
        public final GeographicCoord mNorthEast;

        MapArea(String[] f) {
            mVersion = f[1];
            mName = f[2];
            mSouthWest = new GeographicCoord(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
            mNorthEast = new GeographicCoord(Double.parseDouble(f[5]), Double.parseDouble(f[6]));
        }
    }

    /** A place: its name, POI type ids, position, address parts and details. */
    public static final class Place {
        public final String mName;
        public final int[] mPOITypeIds;
        public final GeographicCoord mPosition;
        public final String mHouseNumber;
        public final String mStreet;
        public final String mCity;
        public final String mPostcode;
        public final String mState;
        public final String mCountryCode;
        public final String mPhone;
        public final Float mRating;
        public final String mProvider;
        public final String mUrl;
        public final Double mFuelPrice;
        /** What the url is for ("checkin": a check-in page), "" when not given. */
        public final String mUrlType;

        Place(String[] f) {
            mName = f[1];
            String[] ids = f[2].isEmpty() ? new String[0] : f[2].split(",");
            mPOITypeIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                mPOITypeIds[i] = Integer.parseInt(ids[i].trim());
            }
            mPosition = new GeographicCoord(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
            mHouseNumber = f[5];
            mStreet = f[6];
            mCity = f[7];
            mPostcode = f[8];
            mState = f[9];
            mCountryCode = f[10];
            mPhone = f[11];
            mRating = f[12].isEmpty() ? null : Float.valueOf(f[12]);
            mProvider = f[13];
            mUrl = f[14];
            mFuelPrice = f[15].isEmpty() ? null : Double.valueOf(f[15]);
            mUrlType = (f.length > 16) ? f[16] : "";
        }
    }

    /** A safety alert: its type, position and speed limit in km/h. */
    public static final class Alert {
        public final SafetyAlert.Type mType;
        public final GeographicCoord mPosition;
        public final Integer mSpeedLimit;

        Alert(String[] f) {
            mType = SafetyAlert.Type.valueOf(f[1]);
            mPosition = new GeographicCoord(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            mSpeedLimit = f[4].isEmpty() ? null : Integer.valueOf(f[4]);
        }
    }

    /** A traffic event: its severity (0-3), position and description. */
    public static final class Traffic {
        public final int mSeverity;
        public final GeographicCoord mPosition;
        public final String mDescription;

        Traffic(String[] f) {
            mSeverity = Integer.parseInt(f[1]);
            mPosition = new GeographicCoord(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            mDescription = f[4];
        }
    }

    public final List<MapArea> mMaps;
    public final List<Place> mPlaces;
    public final List<Alert> mAlerts;
    public final List<Traffic> mTraffic;

    private MapData(List<MapArea> maps, List<Place> places, List<Alert> alerts, List<Traffic> traffic) {
        mMaps = Collections.unmodifiableList(maps);
        mPlaces = Collections.unmodifiableList(places);
        mAlerts = Collections.unmodifiableList(alerts);
        mTraffic = Collections.unmodifiableList(traffic);
    }

    /**
     * Reads the map data file.
     *
     * @throws IOException when the file is missing or unreadable, or a record is malformed
     */
    public static MapData read(File file) throws IOException {
        List<MapArea> maps = new ArrayList<MapArea>();
        List<Place> places = new ArrayList<Place>();
        List<Alert> alerts = new ArrayList<Alert>();
        List<Traffic> traffic = new ArrayList<Traffic>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                try {
                    if (f[0].equals("map") && f.length == 7) {
                        maps.add(new MapArea(f));
                    } else if (f[0].equals("place") && (f.length == 16 || f.length == 17)) {
                        places.add(new Place(f));
                    } else if (f[0].equals("alert") && f.length == 5) {
                        alerts.add(new Alert(f));
                    } else if (f[0].equals("traffic") && f.length == 5) {
                        traffic.add(new Traffic(f));
                    } else {
                        throw new IllegalArgumentException("unknown record");
                    }
                } catch (IllegalArgumentException e) {
                    throw new IOException(file + ":" + lineNumber + ": malformed record: " + line, e);
                }
            }
        } finally {
            reader.close();
        }
        return new MapData(maps, places, alerts, traffic);
    }
}
