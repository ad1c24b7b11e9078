package com.melvera.SmartGPS;

import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Util.Logger;

import com.quanotra.EML.POIIconType;
import com.quanotra.EML.POITypeMapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's POI types, read from the POI types file that the resources bundle puts in the external
 * files dir (format at its top): each type's name, icon type, and its place in the file, which
 * orders types for display. A place or category of several types takes its first known one.
 */
public class POITypeManager implements IPOITypeManager {

    private static final String LOG_TAG = "POITypeManager";
    public static final String POI_TYPES_FILE = "poitypes.txt";

    private static final class POIType {
        final int mSortKey;
        final String mIconType;
        final String mName;

        POIType(int sortKey, String iconType, String name) {
            mSortKey = sortKey;
            mIconType = iconType;
            mName = name;
        }
    }

    private final Map<Integer, POIType> mTypes = new HashMap<Integer, POIType>();
    /** Handed to the engine at start; the engine stand-in reads the POI types of its map data as they are. */
    private final POITypeMapping mPOITypeMapping = new POITypeMapping();

    public POITypeManager(String externalFilesDir) {
        File file = new File(externalFilesDir, POI_TYPES_FILE);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\\|", 3);
                    if (!line.startsWith("#") && fields.length == 3) {
                        mTypes.put(Integer.valueOf(fields[0].trim()), new POIType(mTypes.size(), fields[1], fields[2]));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Cannot read the POI types from " + file, e);
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG, "Malformed POI types in " + file, e);
        }
    }

    private POIType typeOf(List<Integer> poiTypeIDs) {
        for (Integer id : poiTypeIDs) {
            POIType type = mTypes.get(id);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    /** Unknown types after all known ones. */
    @Override
    public int getSortKey(List<Integer> poiTypeIDs) {
        POIType type = typeOf(poiTypeIDs);
        return (type == null) ? Integer.MAX_VALUE : type.mSortKey;
    }

    /** The type's name; empty for an unknown type. */
    @Override
    public String getName(List<Integer> poiTypeIDs) {
        POIType type = typeOf(poiTypeIDs);
        return (type == null) ? "" : type.mName;
    }

    /** The type's icon type (a POIIconType without "POIIconType_"), or null for an unknown type. */
    public String getIconTypeName(List<Integer> poiTypeIDs) {
        POIType type = typeOf(poiTypeIDs);
        return (type == null) ? null : type.mIconType;
    }

    /** The type's POI icon type, POIIconType_UNKNOWN for an unknown type or icon type. */
    @Override
    public POIIconType getPOIIconType(List<Integer> poiTypeIDs) {
        String name = getIconTypeName(poiTypeIDs);
        for (POIIconType iconType : POIIconType.values()) {
            if (iconType.name().equals("POIIconType_" + name)) {
                return iconType;
            }
        }
        return POIIconType.POIIconType_UNKNOWN;
    }

    public POITypeMapping getPOITypeMapping() {
        return mPOITypeMapping;
    }
}
