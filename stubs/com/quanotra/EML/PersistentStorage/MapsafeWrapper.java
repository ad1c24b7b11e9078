package com.quanotra.EML.PersistentStorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the engine's MapsafeWrapper, the store of saved data: items (name, object type,
 * shape and attributes) and safes (named lists of items) in an SQLite database at the path it is
 * given. Changes go straight to the database, within the transaction begun here if one is open.
 * There is no cloud, so identify and sync have nothing to do.
 */
public class MapsafeWrapper {

    private static final String QUOTED = "'(?:[^']|'')*'";
    private static final Pattern GROUP = Pattern.compile("\\[([^\\[=<>]+)(==|>=|<=|=\\^|=\\$|=|>|<)("
            + QUOTED + "(?:[|_]" + QUOTED + ")*)\\]");
    private static final Pattern VALUE = Pattern.compile("'((?:[^']|'')*)'([|_]?)");
    private static final Pattern POINT = Pattern.compile("\\s*POINT\\s*\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)\\s*");
    private static final String ITEMS = "SELECT t.id, t.source_id, t.name, t.description, t.object_type, t.wkt FROM item t";

    private final SQLiteDatabase mDb;

    private MapsafeWrapper(String databasePath) {
        // Like the native store, it makes its folder on first use.
        new File(databasePath).getParentFile().mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS item (id INTEGER PRIMARY KEY, source_id TEXT UNIQUE, name TEXT,"
                + " description TEXT, object_type TEXT, wkt TEXT, lat REAL, lon REAL, created_at INTEGER)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS attribute (id INTEGER PRIMARY KEY, item_id TEXT, key TEXT,"
                + " metadata TEXT, value TEXT, value_type TEXT)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS safe (id INTEGER PRIMARY KEY, source_id TEXT UNIQUE, name TEXT,"
                + " description TEXT, created_at INTEGER)");
        mDb.execSQL("CREATE TABLE IF NOT EXISTS safe_item (safe_id TEXT, item_id TEXT, UNIQUE (safe_id, item_id))");
    }

    /**
     * Opens the store kept at databasePath, making it when missing. The user, key and servers are
     * those of the cloud.
     */
    public static MapsafeWrapper create(String userId, String apiKey, String mapsafeServer,
                                        String authenticationServer, String databasePath) {
        return new MapsafeWrapper(databasePath);
    }

    /** Names the device and user to the cloud. */
    public void identify(String deviceId, String userId) {
    }

    /** Exchanges changes with the cloud. */
    public void sync(String provider, String token) {
    }

    public void release() {
        mDb.close();
    }

    /** Transactions nest; a rollback at any depth undoes the outermost one. */
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void commitTransaction() {
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public void rollbackTransaction() {
        mDb.endTransaction();
    }

    /** The items that the query (see where) selects, oldest first. */
    public List<MapsafeWrapperItem> searchItems(String query) {
        List<String> args = new ArrayList<String>();
        return items(ITEMS + " WHERE " + where(query, args) + " ORDER BY t.id", args);
    }

    /** The safes that the query (see where) selects, oldest first. */
    public List<MapsafeWrapperSafe> searchSafes(String query) {
        List<String> args = new ArrayList<String>();
        List<MapsafeWrapperSafe> safes = new ArrayList<MapsafeWrapperSafe>();
        Cursor cursor = mDb.rawQuery("SELECT t.source_id, t.name, t.description FROM safe t WHERE "
                + where(query, args) + " ORDER BY t.id", args.toArray(new String[args.size()]));
        try {
            while (cursor.moveToNext()) {
                MapsafeWrapperSafe safe = new MapsafeWrapperSafe();
                safe.mId = cursor.getString(0);
                safe.mName = cursor.getString(1);
                safe.mDescription = cursor.getString(2);
                safes.add(safe);
            }
        } finally {
            cursor.close();
        }
        return safes;
    }

    /** The item with this source ID, or null. */
    public MapsafeWrapperItem findItem(String sourceId) {
        List<MapsafeWrapperItem> items = items(ITEMS + " WHERE t.source_id = ?", Collections.singletonList(sourceId));
        return items.isEmpty() ? null : items.get(0);
    }

    /** The item with this local ID, or null. */
    public MapsafeWrapperItem findItem(long localId) {
        List<MapsafeWrapperItem> items = items(ITEMS + " WHERE t.id = ?", Collections.singletonList(Long.toString(localId)));
        return items.isEmpty() ? null : items.get(0);
    }

    /** The items in the safe, in the order they were added. */
    public List<MapsafeWrapperItem> getSafeItems(String safeId) {
        return items(ITEMS + " JOIN safe_item s ON s.item_id = t.source_id WHERE s.safe_id = ? ORDER BY s.rowid",
                Collections.singletonList(safeId));
    }

    /** Writes the item's fields; a new item (mId "") gets its IDs here. */
    public void saveItem(MapsafeWrapperItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.mName);
        values.put("description", item.mDescription);
        values.put("object_type", item.mObjectType);
        values.put("wkt", item.mWkt);
        Matcher point = POINT.matcher(item.mWkt == null ? "" : item.mWkt);
        boolean isPoint = point.matches();
        values.put("lon", isPoint ? Double.valueOf(point.group(1)) : null);
        values.put("lat", isPoint ? Double.valueOf(point.group(2)) : null);
        if (item.mId.isEmpty()) {
            item.mId = UUID.randomUUID().toString();
            values.put("source_id", item.mId);
            values.put("created_at", System.currentTimeMillis());
            item.mLocalId = mDb.insertOrThrow("item", null, values);
        } else {
            mDb.update("item", values, "source_id = ?", new String[] { item.mId });
        }
    }

    /** Deletes the item with its attributes, and takes it out of its safes. */
    public void deleteItem(String itemId) {
        String[] args = { itemId };
        mDb.delete("attribute", "item_id = ?", args);
        mDb.delete("safe_item", "item_id = ?", args);
        mDb.delete("item", "source_id = ?", args);
    }

    /** The item's attributes, oldest first. */
    public List<MapsafeWrapperAttribute> getAttributes(String itemId) {
        List<MapsafeWrapperAttribute> attributes = new ArrayList<MapsafeWrapperAttribute>();
        Cursor cursor = mDb.rawQuery("SELECT id, key, metadata, value, value_type FROM attribute WHERE item_id = ? ORDER BY id",
                new String[] { itemId });
        try {
            while (cursor.moveToNext()) {
                MapsafeWrapperAttribute attribute = new MapsafeWrapperAttribute();
                attribute.mId = cursor.getString(0);
                attribute.mKey = cursor.getString(1);
                attribute.mMetadata = cursor.getString(2);
                attribute.mValue = cursor.getString(3);
                attribute.mValueType = cursor.getString(4);
                attributes.add(attribute);
            }
        } finally {
            cursor.close();
        }
        return attributes;
    }

    /** Writes the attribute of the item; a new attribute (mId "") gets its ID here. */
    public void saveAttribute(String itemId, MapsafeWrapperAttribute attribute) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("key", attribute.mKey);
        values.put("metadata", attribute.mMetadata);
        values.put("value", attribute.mValue);
        values.put("value_type", attribute.mValueType);
        if (TextUtils.isEmpty(attribute.mId)) {
            attribute.mId = Long.toString(mDb.insertOrThrow("attribute", null, values));
        } else {
            mDb.update("attribute", values, "id = ?", new String[] { attribute.mId });
        }
    }

    public void deleteAttribute(String attributeId) {
        mDb.delete("attribute", "id = ?", new String[] { attributeId });
    }

    /** Writes the safe's fields; a new safe (mId "") gets its ID here. */
    public void saveSafe(MapsafeWrapperSafe safe) {
        ContentValues values = new ContentValues();
        values.put("name", safe.mName);
        values.put("description", safe.mDescription);
        if (safe.mId.isEmpty()) {
            safe.mId = UUID.randomUUID().toString();
            values.put("source_id", safe.mId);
            values.put("created_at", System.currentTimeMillis());
            mDb.insertOrThrow("safe", null, values);
        } else {
            mDb.update("safe", values, "source_id = ?", new String[] { safe.mId });
        }
    }

    /** Adds the item at the end of the safe, unless it is in it already. */
    public void addToSafe(String safeId, String itemId) {
        ContentValues values = new ContentValues();
        values.put("safe_id", safeId);
        values.put("item_id", itemId);
        mDb.insertWithOnConflict("safe_item", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFromSafe(String safeId, String itemId) {
        mDb.delete("safe_item", "safe_id = ? AND item_id = ?", new String[] { safeId, itemId });
    }

    private List<MapsafeWrapperItem> items(String sql, List<String> args) {
        List<MapsafeWrapperItem> items = new ArrayList<MapsafeWrapperItem>();
        Cursor cursor = mDb.rawQuery(sql, args.toArray(new String[args.size()]));
        try {
            while (cursor.moveToNext()) {
                MapsafeWrapperItem item = new MapsafeWrapperItem();
                item.mLocalId = cursor.getLong(0);
                item.mId = cursor.getString(1);
                item.mName = cursor.getString(2);
                item.mDescription = cursor.getString(3);
                item.mObjectType = cursor.getString(4);
                item.mWkt = cursor.getString(5);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Turns a query string into an SQL condition on the table "t" (items, or safes), adding its
     * values to args. A query is a row of groups "[key op values]", each ANDed with the group
     * before it, or ORed where a '|' stands between them. op is == (equals), &lt;, &gt;, &lt;=,
     * &gt;= (compare), = (contains), =^ (starts with) or =$ (ends with). The values are quoted with
     * ' ('' stands for a ' within) and joined by '|' (any of them passes) or '_' (all of them
     * pass). key is item.name, item.object_type or item.created_at (safe.name or safe.created_at
     * for safes; times in milliseconds since 1970); proximity.bbox, whose value
     * "minLat,minLon,maxLat,maxLon" passes the items whose point lies in that box; or else the key
     * of an attribute, which passes the items with such an attribute whose value passes.
     */
    private static String where(String query, List<String> args) {
        StringBuilder sql = new StringBuilder();
        Matcher group = GROUP.matcher(query);
        for (int at = 0; at < query.length(); at = group.end()) {
            boolean or = (at > 0) && (query.charAt(at) == '|');
            if (!group.region(or ? at + 1 : at, query.length()).lookingAt()) {
                throw new IllegalArgumentException("Bad query at " + at + ": " + query);
            }
            sql.append((at == 0) ? "(" : or ? " OR (" : " AND (");
            Matcher value = VALUE.matcher(group.group(3));
            while (value.find()) {
                sql.append(test(group.group(1), group.group(2), value.group(1).replace("''", "'"), args));
                sql.append(value.group(2).isEmpty() ? ")" : value.group(2).equals("|") ? " OR " : " AND ");
            }
        }
        return sql.toString();
    }

    private static String test(String key, String op, String value, List<String> args) {
        if (key.equals("proximity.bbox")) {
            String[] box = value.split(",");
            args.addAll(Arrays.asList(box[0], box[2], box[1], box[3]));
            return "(t.lat BETWEEN ? AND ? AND t.lon BETWEEN ? AND ?)";
        }
        boolean like = op.startsWith("=") && !op.equals("==");
        args.add(like ? (op.equals("=^") ? "" : "%") + value + (op.equals("=$") ? "" : "%") : value);
        String comparison = (like ? " LIKE " : op.equals("==") ? " = " : " " + op + " ") + "?";
        if (key.matches("(item|safe)\\.(name|object_type|created_at)")) {
            return "t." + key.substring(5) + comparison;
        }
        args.add(args.size() - 1, key);
        return "EXISTS (SELECT 1 FROM attribute a WHERE a.item_id = t.source_id AND a.key = ? AND a.value" + comparison + ")";
    }
}
