/*
 * Stores the data layer's entities (locations, trips, contacts, reminders, routes, device profiles
 * and settings items) as items and safes in a MapSafe storage store. Most lookups build a
 * bracketed search string with the nested SearchBuilder, pass it to the store, and wrap each
 * StorageItem they get back in a BackingEntityMapsafe or a Persisted* object. When the store is a
 * ProfiledMapSafeMapsafe, list queries and cleanup run raw SQL through it instead. Guarded store
 * calls share one lock and an expiry flag that a resources listener sets; once the flag is set,
 * those calls return empty results or null and do not touch the store. Cleanup runs four passes,
 * each in its own transaction, so items taken out of safes in the early passes can be deleted as
 * orphans in the later ones.
 */
package com.quanotra.SmartEco.Persistence;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.cloudmade.mapsafe.api.Attribute;
import com.cloudmade.mapsafe.api.Geometry;
import com.cloudmade.mapsafe.api.Item;
import com.cloudmade.mapsafe.api.MapSafeContract;
import com.cloudmade.mapsafe.api.Safe;
import com.cloudmade.mapsafe.api.Tag;
import com.cloudmade.mapsafe.api.base.BaseEntity;
import com.quanotra.Common.CloudMadeConfigUtils;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Searching.CloudMadeConfig;
import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;
import com.quanotra.SmartEco.CloudMade.MapsafeUtils;
import com.quanotra.SmartEco.CloudMade.PremiumSubscription;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.ProfiledMapSafe.ProfiledMapSafeMapsafe;
import com.quanotra.SmartEco.Searching.JavaSearchResultList;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.DeviceProfile;
import com.quanotra.SmartEco.Util.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Backing store that keeps persisted entities in a MapSafe storage store.
 */
public class BackingStoreMapsafe extends BackingStore
{
    private static final String TAG = "mapSafe";
    
    /**
     * Store behind every search, create, delete and transaction call. Guarded methods use it only
     * while they hold mMapSafeExpiredLock and see mMapSafeExpired false. The raw-SQL methods cast
     * it to ProfiledMapSafeMapsafe.
     */
    final StorageStore mMapSafe;
    /**
     * Taken from the resources config in the constructor. It is part of the per-device item names
     * for the active route, one-touch item, content templates and base area, so each device keeps
     * its own copies inside a shared store.
     */
    final String mDeviceID;
    
    /**
     * Enabled when the underlying store is a ProfiledMapSafeMapsafe, which allows raw database queries.
     */
    static boolean ALLOW_DB_PERFORMANCE_HACKS = true;
    /**
     * The flag is static, so this returns the value set by whichever instance was constructed
     * last, and all instances share it.
     */
    public static boolean get_ALLOW_DB_PERFORMANCE_HACKS()
    {
        return ALLOW_DB_PERFORMANCE_HACKS;
    }

    final static boolean JUST_LOG_CLEANUP_DELETES = false;

    final static boolean PREVALIDATE_SEARCH_STRINGS = false;

    /**
     * "ActiveRoute_" or "OneTouch_" followed by the device ID, used as the item.name term in
     * getSingularEntity. For example, device "D1" looks only for "ActiveRoute_D1", so it never
     * picks up another device's route item of the same object type.
     */
    private final String mActiveRouteEntityName;
    private final String mOneTouchEntityName;

    /**
     * Held around the expiry check and the store call that follows it. Because of this, the
     * listener cannot mark the store expired while a guarded search, create or transaction call is
     * running.
     */
    private Object mMapSafeExpiredLock = new Object();
    /**
     * Set to true only by the resources listener and never cleared in this class. While it is
     * true, guarded methods return empty lists, empty arrays or null, and the transaction calls do
     * nothing.
     */
    private boolean mMapSafeExpired;

    /**
     * Cleanup polls it before each pass and between single deletes. cancelCleanup sets it, and
     * cleanup clears it when it starts.
     */
    private final AtomicBoolean mCancelCleanup = new AtomicBoolean(false);
    
    /**
     * The ordinal indexes SearchBuilder.OP_STRINGS, so OR must stay ordinal 0 and AND ordinal 1.
     */
    private enum SearchBoolean
    {
        OR,
        AND,
    }

    /**
     * Builds a search string one token at a time, and its assertions enforce this order: key,
     * values joined by operators, close, then AND or OR before the next key. For example,
     * addKey("item.object_type", STRICT_EQ), addValue("a"), addOperator(OR), addValue("b"),
     * finishKey(), addOperator(AND), addKey("item.name", STRICT_EQ), addValue("n"), finishKey()
     * gives [item.object_type=='a'|'b'][item.name=='n']. AND between closed terms writes nothing.
     */
    private static class SearchBuilder
    {
        // Note: ordering must be OR, AND
        static final char[] OP_STRINGS = new char[] { '|', '_' };

        StringBuilder mBuilder;
        /**
         * Key of the open bracketed term, or null between terms. addOperator(AND) writes nothing
         * exactly when this is null.
         */
        String mLastKey;
        /**
         * True only between writing a key and writing its comparison. addKey clears it straight
         * away through addTest, so it is never seen as true from outside.
         */
        boolean mMustTest;
        /**
         * True right after a value or a closed term, the points where an operator, finishKey or a
         * search may follow. Each operator clears it, so two values can never sit side by side
         * without one.
         */
        boolean mCanCombine;

        public SearchBuilder()
        {
            mBuilder = new StringBuilder();
            mLastKey = null;
            mMustTest = false;
            mCanCombine = false;
        }

        /**
         * Opens a term and writes its comparison. It asserts that no term is open, so every key
         * must be closed with finishKey before the next one starts.
         */
        public void addKey(String key, final MapSafeSearchRequest.SearchOperator op)
        {
            Assert.assertTrue(mLastKey == null);
            mLastKey = key;
            mBuilder.append("[");
            mBuilder.append(key);
            mMustTest = true;
            mCanCombine = false;
            addTest(op);
        }

        /**
         * Only STRICT_EQ is allowed on keys other than item.created_at and safe.created_at; every
         * caller in this class passes STRICT_EQ.
         */
        private void addTest(final MapSafeSearchRequest.SearchOperator op)
        {
            // allowed ops are: ==, >=, <=, >, <, =, =$, =^
            Assert.assertTrue(mMustTest);
            if (MapSafeSearchRequest.SearchOperator.STRICT_EQ != op)
            {
                Assert.assertTrue(mLastKey == "item.created_at" || mLastKey == "safe.created_at");
            }
            mBuilder.append(operatorToString(op));
            mMustTest = false;
            mCanCombine = false;
        }

        /**
         * Maps each operator to its symbol in the search string. An operator outside the listed
         * cases gives an empty string, so the key is followed directly by the value.
         */
        private String operatorToString(final MapSafeSearchRequest.SearchOperator op)
        {
            String opStr = "";
            switch (op)
            {
            case STRICT_EQ:
                opStr = "==";
                break;
            case GE:
                opStr = ">=";
                break;
            case LE:
                opStr = "<=";
                break;
            case GT:
                opStr = ">";
                break;
            case LT:
                opStr = "<";
                break;
            case LIKE:
                opStr = "=";
                break;
            case LIKE_END:
                opStr = "=$";
                break;
            case LIKE_START:
                opStr = "=^";
                break;
            default:
                break;
            }
            return opStr;
        }

        /**
         * Inside an open term, OR writes '|' and AND writes '_'. Between closed terms, OR writes
         * '|' and AND writes nothing, so adjacent bracketed terms are combined with AND. A value
         * or closed term must come first.
         */
        public void addOperator(final SearchBoolean op)
        {
            Assert.assertTrue(mCanCombine);
            if (mLastKey != null || op != SearchBoolean.AND)
            {
                mBuilder.append(OP_STRINGS[op.ordinal()]);
            }
            mCanCombine = false;
        }

        /**
         * Asserts that the comparison is already written and that the last token was not a value,
         * then records that an operator or close may follow.
         */
        private void prepareForValue()
        {
            Assert.assertFalse(mMustTest);
            Assert.assertFalse(mCanCombine);

            mCanCombine = true;
        }

        /**
         * Wraps the value in single quotes and doubles any quote inside it, so O'Neil is written
         * as 'O''Neil'. The search string cannot be broken by quotes in names.
         */
        public void addValue(String value)
        {
            prepareForValue();

            mBuilder.append('\'');
            mBuilder.append(value.replaceAll("'", "''"));
            mBuilder.append('\'');
        }

        /**
         * Writes the box as south latitude, west longitude, north latitude, east longitude, each
         * being the coordinate minus or plus extents. For latitude 10.0, longitude 20.0 and
         * extents 0.0001 it writes roughly '9.9999,19.9999,10.0001,20.0001'. The digits follow
         * Java's double-to-string formatting.
         */
        public void addBBoxValueAround(final GeographicCoord geoCoord, final double extents)
        {
            // 39.180,-77.234,39.300,-77.102
            prepareForValue();

            mBuilder.append('\'');
            mBuilder.append(geoCoord.getLatitude() - extents);
            mBuilder.append(",");
            mBuilder.append(geoCoord.getLongitude() - extents);
            mBuilder.append(",");
            mBuilder.append(geoCoord.getLatitude() + extents);
            mBuilder.append(",");
            mBuilder.append(geoCoord.getLongitude() + extents);
            mBuilder.append('\'');
        }

        /**
         * Closes the open term. It asserts that at least one value was written and that the term
         * does not end in an operator.
         */
        public void finishKey()
        {
            Assert.assertFalse(mMustTest);
            Assert.assertTrue(mCanCombine);
            Assert.assertNotNull(mLastKey);
            mLastKey = null;
            mBuilder.append("]");
        }

        @Override
        public String toString()
        {
            return mBuilder.toString();
        }

        /**
         * Asserts that the string ends on a value or closed term with no term open, then runs it
         * as an item search. Any exception is logged and turned into an empty list, so callers see
         * a failed search the same way as a search with no matches.
         */
        List<StorageItem> searchItems(DataStore.Transaction transaction, StorageStore mapSafe)
        {
            Assert.assertTrue(mCanCombine);
            Assert.assertTrue(mLastKey == null);
            String searchString = this.toString();
            List<StorageItem> list;
            try
            {
                list = mapSafe.searchItems(transaction, searchString);
            }
            catch (Exception e)
            {
                Logger.e("SmartGPS", "Exception searching mapsafe: " + e.getMessage(), e);
                list = new LinkedList<StorageItem>();
            }
            return list;
        }

        /**
         * Same checks and error handling as searchItems, but runs a safe search.
         */
        List<StorageSafe> searchSafes(DataStore.Transaction transaction, StorageStore mapSafe)
        {
            Assert.assertTrue(mCanCombine);
            Assert.assertTrue(mLastKey == null);
            String searchString = this.toString();
            List<StorageSafe> list;
            try
            {
                list = mapSafe.searchSafes(transaction, searchString);
            }
            catch (Exception e)
            {
                Logger.e("SmartGPS", "Exception searching mapsafe: " + e.getMessage(), e);
                list = new LinkedList<StorageSafe>();
            }
            return list;
        }
    }

    /**
     * Called when the resources object is destroyed. It sets the expiry flag under the lock, so
     * guarded calls stop using mMapSafe from then on.
     */
    private CloudMadeResources.CloudMadeResourcesListener mCloudMadeResourcesListener =
        new CloudMadeResources.CloudMadeResourcesListener()
    {

        @Override
        public void onCloudMadeResourcesDestroy()
        {
            Logger.i(TAG, "onCloudMadeResourcesDestroy called. CloudMadeResources expired.");
            synchronized (mMapSafeExpiredLock)
            {
                mMapSafeExpired = true;
            }
        }

    };

    /**
     * Takes the store and device ID from the resources object, builds the per-device item names
     * and registers the expiry listener. It also sets the static ALLOW_DB_PERFORMANCE_HACKS flag
     * from the store's concrete class.
     */
    BackingStoreMapsafe(Context context, CloudMadeResources cmResources, LocationResolver locationResolver,
                               DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder)
    {
        super(locationResolver, defaultLocationNameBuilder);

        mDeviceID = cmResources.getConfig().mDeviceID;
        
        mActiveRouteEntityName = "ActiveRoute_" + mDeviceID;
        mOneTouchEntityName = "OneTouch_" +     mDeviceID;

        mMapSafe = cmResources.getMapsafe();
        mMapSafeExpired = false;
        cmResources.setListener(mCloudMadeResourcesListener);

        // The raw-SQL paths (the runQuery fast path and cleanup) cast mMapSafe to
        // ProfiledMapSafeMapsafe, so the flag must be false for any other store class.
        if (mMapSafe instanceof ProfiledMapSafeMapsafe)
        {
            ALLOW_DB_PERFORMANCE_HACKS = true;
        }
        else
        {
            ALLOW_DB_PERFORMANCE_HACKS = false;
        }
    }

    /**
     * Opens a separate ProfiledMapSafeMapsafe from the config, synchronises it using the access
     * token, deletes every item and then every safe, and synchronises again. If any step throws,
     * including a failure partway through the deletions, it logs and returns false; otherwise it
     * returns true. This class's own store is not touched.
     */
    public static boolean wipeCloudData(Context context, CloudMadeConfig config, MapsafeAccessToken accessToken)
    {
        try
        {
            Logger.i("SmartGPS", "Starting to clear the mapsafe database on the device and cloud");
            final ProfiledMapSafeMapsafe newMapsafe =
                                                      new ProfiledMapSafeMapsafe(context, config.mApiKey, config.mMapsafeUserId, config.mMapsafeDir,
                                                                                        config.mMapsafeDir, CloudMadeConfigUtils.parseMapsafeServerType(config.mMapsafeServerType),
                                                                                        config.mDeviceID);

            // Synchronises before deleting, so the loops below work on the contents the token
            // gives access to, not only on what was already on the device.
            MapsafeUtils.syncMapsafeWithAccessTokenIfNecessary(newMapsafe, accessToken);

            Logger.i("SmartGPS", "  Deleting items");
            int deleted;
            deleted = 0;
            // The counters exist only for the log line below. Items are deleted first, then safes.
            for (Item i : newMapsafe.getWrappedObject().getAllItems(-1, -1))
            {
                i.delete();
                deleted++;
            }
            int delSafes = 0;
            for (Safe s : newMapsafe.getWrappedObject().getAllSafes(-1, -1))
            {
                s.delete();
                delSafes++;
            }
            Logger.i("SmartGPS", " Deleted " + deleted + "items and " + delSafes + "safes");

            Logger.i("SmartGPS", "  Syncing again");
            // The second synchronisation sends the deletions made above.
            newMapsafe.syncAllInOne();
        }
        catch (Exception e)
        {
            Logger.e("SmartGPS", "Exception thrown whilst trying to wipe the mapsafe cloud store: " + e.getMessage());
            return false;
        }

        Logger.i("SmartGPS", "  Mapsafe cloud db wiped ok!");
        return true;
    }

    /**
     * Finds safes named safeName with an exact-match safe search, done under the lock. If the
     * store returns names that differ from safeName in more than case, only the case-insensitive
     * matches are kept. If more than one safe matches, this is logged and all of them are
     * returned. With canCreate and nothing left, a safe with an empty description is created.
     * Returns an empty list when the store has expired.
     */
    List<StorageSafe> getSafesWithName(DataStore.Transaction transaction, String safeName, boolean canCreate)
    {
        synchronized (mMapSafeExpiredLock)
        {
            List<StorageSafe> retVal;
       
            if (!mMapSafeExpired)
            {
                // Builds [safe.name=='<safeName>'], with quotes in the name doubled by addValue.
                SearchBuilder queryStringBuilder = new SearchBuilder();
                queryStringBuilder.addKey("safe.name", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                queryStringBuilder.addValue(safeName);
                queryStringBuilder.finishKey();
        
                retVal = queryStringBuilder.searchSafes(transaction, mMapSafe);
        
                // Safe names sometimes end up with cases differing. If any result doesn't match the searched
                // name case-insensitively, keep only those that do.
                for (StorageSafe s : retVal)
                {
                    // The first mismatch rebuilds the whole list and ends the loop, so the
                    // filtering runs at most once per call.
                    if (!s.getName().equalsIgnoreCase(safeName))
                    {
                        ArrayList<StorageSafe> exactMatches = new ArrayList<StorageSafe>(retVal.size());
                        for (StorageSafe s2 : retVal)
                        {
                            if (s2.getName().equalsIgnoreCase(safeName))
                            {
                                exactMatches.add(s2);
                            }
                        }
                        retVal = exactMatches;
                        break;
                    }
                }
                if (retVal.size() > 1)
                {
                    Logger.i("SmartGPS", "Multiple safes with the name \"" + safeName + "\" found.");
                }
                else if (retVal.size() == 0 && canCreate)
                {
                    // Reached only when no safe matched, so the returned list holds just the new
                    // safe.
                    retVal.add(mMapSafe.createSafe(transaction, safeName, ""));
                }
            } else {
                retVal = new ArrayList<StorageSafe>();
            }
            
            return retVal;
        }
    }

    /**
     * Decides which item counts as a placeholder when duplicates of a singular entity are found.
     * An active route with no tripEntityID attribute, a one-touch item with no item attribute, a
     * weather location that has an isDefault attribute, or any other type whose geometry WKT is
     * null or empty counts as default. compareTo returns 0 only for an exact, case-sensitive
     * match.
     */
    private boolean isDefault(DataStore.Transaction transaction, String objectType, StorageItem item)
    {
        if (objectType.compareTo("magellan.com:route:active-route") == 0)
        {
            return (item.findAttributesByKey(transaction, "tripEntityID").size() == 0);
        }
        else if (objectType.compareTo("magellan.com:onetouch") == 0)
        {
            return (item.findAttributesByKey(transaction, "item").size() == 0);
        }
        else if (objectType.compareTo("magellan.com:weatherloc") == 0)
        {
            return item.findAttributesByKey(transaction,"isDefault").size()!=0;
        }
        else
        {
            return (item.getGeometry().getWkt() == null || item.getGeometry().getWkt().isEmpty());
        }
    }

    /**
     * Returns the entity that is unique based on its name and type. The entity will be created if it doesn't exist.
     * 
     * @param name
     * @param objectType
     * @param canCreate
     * @param nameUnique If this entity isn't unique by name then disable the name check from querying normally.
     *            Always set nameUnique to true unless you have a very good reason.
     * @return
     */
    private StorageItem getSingularEntity(DataStore.Transaction transaction, final String name, final String objectType,
                                          boolean canCreate, boolean nameUnique)
    {
        // Searches by object type and, when nameUnique is set, by exact name. If several items
        // match, it keeps one and deletes the others: a non-default item beats a default one (see
        // isDefault), and otherwise the lowest source ID wins. With canCreate and no match, it
        // creates an item with the given name and object type. Returns null when the store has
        // expired, or when nothing matches and canCreate is false.
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                SearchBuilder searchString = new SearchBuilder();
                searchString.addKey("item.object_type", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                searchString.addValue(objectType);
                searchString.finishKey();
                if (nameUnique)
                {
                    searchString.addOperator(SearchBoolean.AND);
                    searchString.addKey("item.name", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                    searchString.addValue(name);
                    searchString.finishKey();
                }
                List<StorageItem> search = searchString.searchItems(transaction, mMapSafe);
        
                StorageItem retVal = null;
                for (StorageItem i : search)
                {
                    if (retVal == null)
                    {
                        retVal = i;
                    }
                    else
                    {
                        // Example: retVal is default with source "b" and i is non-default with
                        // source "c". i takes over even though its source ID is higher. When both
                        // are default or both are non-default, the source ID comparison below
                        // decides.
                        boolean retValIsDefault = isDefault(transaction, objectType, retVal);
                        boolean currentItemIsDefault = isDefault(transaction, objectType, i);
                        if (retValIsDefault && !currentItemIsDefault)
                        {
                            // if retVal is default then that's bad, if it's new one isn't then pick
                            // new one
                            retVal = i;
                            continue;
                        }
                        else if (!retValIsDefault && currentItemIsDefault)
                        {
                           // A default candidate never replaces a non-default one, and the source
                           // ID comparison is skipped.
                           continue;
                        }
                        
                        int strComp = i.getSourceId().compareTo(retVal.getSourceId());
                        if (strComp < 0)
                        {
                            retVal = i;
                        }
                        else
                        {
                            // No two search hits are expected to share a source ID, so equality is
                            // asserted never to happen.
                            Assert.assertTrue(strComp > 0);
                        }
                    }
                }
                // Duplicates are deleted as a side effect of the lookup, even when canCreate is
                // false. Items are compared by reference against the winner, so every other hit of
                // this search is deleted.
                if (retVal != null)
                {
                    // ensure 1 left
                    for (StorageItem i : search)
                    {
                        if (i != retVal)
                        {
                            i.delete();
                        }
                    }
                }
                if (retVal == null && canCreate)
                {
                    // The object type is set right after creation, in the same transaction, so the
                    // next search by type finds the new item.
                    retVal = mMapSafe.createItem(transaction, name, null);
                    retVal.setObjectType(transaction, objectType);
                }
        
                return retVal;
            } else {
                return null;
            }
        }
    }

    /**
     * Like getSingularEntity, but it matches items whose first attrName attribute equals attrValue
     * among all items of the object type. The attributes are checked in Java rather than in the
     * search string. Among matches the lowest source ID wins and the others are deleted, with no
     * default test. The name is used only when creating.
     */
    private StorageItem getSingularEntityByAttribute(DataStore.Transaction transaction, final String objectType, final String name,
                                                     final String attrName, final String attrValue, boolean canCreate)
    {
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                SearchBuilder searchString = new SearchBuilder();
                searchString.addKey("item.object_type", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                searchString.addValue(objectType);
                searchString.finishKey();
        
                List<StorageItem> search = searchString.searchItems(transaction, mMapSafe);
        
                List<StorageItem> possibleMatches = new ArrayList<StorageItem>();
                StorageItem retVal = null;
                for (StorageItem i : search)
                {
                    // Only the first attribute with this key is compared, so an item holding
                    // several values for the key is matched on the first one only.
                    List<StorageAttribute> attributes = i.findAttributesByKey(transaction, attrName);
        
                    if (attributes.size() > 0)
                    {
                        StorageAttribute firstFoundAttribute = attributes.get(0);
        
                        // A null attrValue never matches: a null stored value is skipped, and
                        // equals(null) is false.
                        if (firstFoundAttribute.getValue() != null && firstFoundAttribute.getValue().equals(attrValue))
                        {
                            possibleMatches.add(i);
        
                            if (retVal == null)
                            {
                                retVal = i;
                            }
                            else
                            {
                                int strComp = i.getSourceId().compareTo(retVal.getSourceId());
                                if (strComp < 0)
                                {
                                    // keeps the choice consistent: the lowest source ID wins
                                    retVal = i;
                                }
                            }
                        }
                    }
                }
        
                // Only matching items are deleted; items of the same type with other attribute
                // values stay. Example: two device profiles with esn "X" and one with esn "Y" end
                // up as one "X" and the "Y".
                if (retVal != null)
                {
                    // ensure 1 left
                    for (StorageItem i : possibleMatches)
                    {
                        if (i != retVal)
                        {
                            i.delete();
                        }
                    }
                }
                // The new item has no attrName attribute yet. The caller must set it, as
                // setDeviceProfile does with esn, or later lookups will not find it.
                if (retVal == null && canCreate)
                {
                    retVal = mMapSafe.createItem(transaction, name, null);
                    retVal.setObjectType(transaction, objectType);
                }
        
                return retVal;
            } else {
                return null;
            }
        }
    }

    /**
     * This device's active route, found by mActiveRouteEntityName and the active-route object
     * type; duplicates with that name are reduced to one.
     */
    StorageItem getActiveRouteEntity(DataStore.Transaction transaction, boolean canCreate)
    {
        return getSingularEntity(transaction, mActiveRouteEntityName, "magellan.com:route:active-route", canCreate, true);
    }
    
    /**
     * Uses the same object type as the active route but the fixed name "DistributedRoute". The
     * name term of the search keeps it apart from every device's own active route.
     */
    StorageItem getSharedRouteEntity(DataStore.Transaction transaction, boolean canCreate)
    {
        return getSingularEntity(transaction, "DistributedRoute", "magellan.com:route:active-route", canCreate, true);        
    }

    /**
     * This device's one-touch item, reduced to a single item by name and type; an item lacking the
     * item attribute loses to one that has it.
     */
    StorageItem getOneTouchEntity(DataStore.Transaction transaction, boolean canCreate)
    {
        return getSingularEntity(transaction,mOneTouchEntityName, "magellan.com:onetouch", canCreate, true);
    }

    /**
     * Raw-SQL path for runQuery. It selects the local IDs of items that are in safes named in
     * safeNames and match the requested result types, returns at most limit rows in no particular
     * order, and passes the cursor to a MapSafeItemSearchResultList. The subquery text and its
     * bound parameters come from MapSafeRawQuery.
     */
    private ISearchResultList querySafeContents(DataStore.Transaction transaction,Set<String> safeNames, 
                                                EnumSet<DataStore.Query.IncludedResultTypes> resultTypes,
                                                int limit)
    {
        // getSelectionString_localIDsOfItemsInSafes fills this list in the order its placeholders
        // appear, and it is then passed as the selection arguments. The two must stay paired.
        List<String> sqlParams = new ArrayList<String>();
        String itemSetSubquery = 
                MapSafeRawQuery.getSelectionString_localIDsOfItemsInSafes(safeNames, 
                                                                          resultTypes, 
                                                                          null, // attr
                                                                          null, // attr type
                                                                          null, // exclude safe
                                                                          sqlParams);
        String[] projection = new String[] { "_id" };
        String selection = "item_entities._id IN (" + itemSetSubquery + ")";
        // The cast requires the store to be a ProfiledMapSafeMapsafe; runQuery only calls this
        // after checking ALLOW_DB_PERFORMANCE_HACKS.
        Cursor cursor = ((ProfiledMapSafeMapsafe)mMapSafe)
                      .query( transaction,
                              MapSafeContract.Items.CONTENT_URI, 
                              projection, 
                              selection,
                              sqlParams.toArray(new String[sqlParams.size()]), 
                              null, // orderBy, 
                              null, // groubBy,
                              limit, 
                              0 /*offset*/);
        MapSafeItemSearchResultList retVal
                = new MapSafeItemSearchResultList(this, transaction);
        retVal.initWithLocalIDs(cursor);
        return retVal;
    }

    
    /**
     * Same as querySafeContents, but ordered by item name using
     * MapSafeRawQuery.getOrderString_byItemName. The projection also selects the name column.
     */
    private ISearchResultList queryOrderedByName(DataStore.Transaction transaction,Set<String> safeNames, 
            EnumSet<DataStore.Query.IncludedResultTypes> resultTypes,
            int limit)
    {
    List<String> sqlParams = new ArrayList<String>();
    String itemSetSubquery = 
    MapSafeRawQuery.getSelectionString_localIDsOfItemsInSafes(safeNames,
                                                              resultTypes,
                                                              null, // attr
                                                              null, // attr type
                                                              null, // exclude safe
                                                              sqlParams);
    String orderBy =
    MapSafeRawQuery.getOrderString_byItemName(false /*append*/);
    String[] projection = new String[] { "_id, name" };
    String selection = "item_entities._id IN (" + itemSetSubquery + ")";
    Cursor cursor = ((ProfiledMapSafeMapsafe)mMapSafe)
    .query( transaction,
    MapSafeContract.Items.CONTENT_URI, 
    projection, 
    selection,
    sqlParams.toArray(new String[sqlParams.size()]), 
    orderBy, 
    null, // groubBy,
    limit, 
    0 /*offset*/);
    MapSafeItemSearchResultList retVal
    = new MapSafeItemSearchResultList(this, transaction);
    retVal.initWithLocalIDs(cursor);
    return retVal;
    }

    /**
     * Like querySafeContents, but attrKey and attrType go to the subquery builder, and rows are
     * ordered by that attribute, descending when descending is true.
     */
    private ISearchResultList queryOrderedByAttr(DataStore.Transaction transaction,Set<String> safeNames, 
                                 EnumSet<DataStore.Query.IncludedResultTypes> resultTypes,
                                 int limit, final String attrKey, Attribute.AttributeType attrType, boolean descending)
    {
        List<String> sqlParams = new ArrayList<String>();
        String itemSetSubquery = 
                MapSafeRawQuery.getSelectionString_localIDsOfItemsInSafes(safeNames,
                                                                          resultTypes,
                                                                          attrKey, // attr
                                                                          attrType, // attr type
                                                                          null, // exclude safe
                                                                          sqlParams);
        String orderBy =
                MapSafeRawQuery.getOrderString_byAttr(attrKey, attrType, descending);
        String[] projection = new String[] { "_id" };
        String selection = "item_entities._id IN (" + itemSetSubquery + ")";
        Cursor cursor = ((ProfiledMapSafeMapsafe)mMapSafe)
                      .query( transaction,
                              MapSafeContract.Items.CONTENT_URI, 
                              projection, 
                              selection,
                              sqlParams.toArray(new String[sqlParams.size()]),                       
                              orderBy,
                              null, // groubBy,                              
                              limit, 
                              0 /*offset*/);
        
        MapSafeItemSearchResultList retVal
        = new MapSafeItemSearchResultList(this, transaction);
        retVal.initWithLocalIDs(cursor);
        return retVal;
    }

    /**
     * Returns the entities that match a query. When ALLOW_DB_PERFORMANCE_HACKS is set, the mode is
     * ExcludeByDefault and both safe names and result types are non-empty, one raw SQL query
     * selects and orders the results. Otherwise it searches items by object type, searches the
     * named safes, keeps each item whose membership in those safes agrees with the default mode,
     * then wraps, checks and sorts them in Java and logs stage timings.
     */
    @Override
    ISearchResultList runQuery(DataStore.Transaction transaction, DataStore.Query q)
    {
        PersistenceSearchResult[] mArray;
        long start = System.nanoTime();
        long qbEnd = start;
        long sr1End = start;
        long sr2End = start;
        long sr3End = start;
        long iterEnd = start;
        long filtEnd = start;
        long arrEnd = start;
        long sortEnd;

        // ExcludeByDefault returns only items in the named safes, which is exactly what the
        // safe-membership subquery selects. IncludeByDefault still needs the item-by-item filter
        // below.
        if (ALLOW_DB_PERFORMANCE_HACKS && 
            (q.mDefaultSearchMode == DataStore.Query.DefaultSearchMode.ExcludeByDefault) &&
            q.mNameExceptions.size()>0 && 
            q.mIncludedResultTypes.size()>0)
        {
            ISearchResultList mapSafeItemSearchResultList;
            try
            {
                // SortByLastUsage and SortByLastAddedToWishlistDesc order by a timestamp
                // attribute, newest first. Any other sort order goes to querySafeContents, with no
                // ordering.
                switch (q.mSortOrder)
                {
                    case SortByName:
                        mapSafeItemSearchResultList
                        = queryOrderedByName(transaction, q.mNameExceptions,q.mIncludedResultTypes, q.mLimit);
                        break;

                    case SortByLastUsage:
                        mapSafeItemSearchResultList
                        = queryOrderedByAttr(transaction, q.mNameExceptions,q.mIncludedResultTypes, q.mLimit,"lastUsageTime", Attribute.AttributeType.timestamp, true);
                        break;
                        
                    case SortByLastAddedToWishlistDesc:  
                        mapSafeItemSearchResultList
                        = queryOrderedByAttr(transaction, q.mNameExceptions,q.mIncludedResultTypes, q.mLimit,"addedToWishlistTime", Attribute.AttributeType.timestamp, true);
                        break;

                    default:
                        mapSafeItemSearchResultList
                        = querySafeContents(transaction, q.mNameExceptions, q.mIncludedResultTypes, q.mLimit);
                        break;
                }
            }
            catch (Exception e)
            {
                Logger.e(TAG,"Error running query",e);
                // Any failure here, such as a failed cast or an SQL error, gives an empty result;
                // it does not fall back to the general path.
                mapSafeItemSearchResultList = new JavaSearchResultList(new PersistenceSearchResult[0]); 
            }
            
            return mapSafeItemSearchResultList;
        }

        // Opens the object-type term before knowing whether any type is requested. If none is, the
        // term is never closed and no search is run.
        SearchBuilder searchString = new SearchBuilder();
        searchString.addKey("item.object_type", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
        boolean shouldSearchItems = true;
        boolean firstObjectType = true;
        if (q.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocation))
        {
            searchString.addValue("magellan.com:placemark");
            firstObjectType = false;
        }
        if (q.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocationReminder))
        {
            if (!firstObjectType)
            {
                searchString.addOperator(SearchBoolean.OR);
            }
            searchString.addValue("magellan.com:placemark:reminder");
            firstObjectType = false;
        }
        if (q.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeTrip))
        {
            if (!firstObjectType)
            {
                searchString.addOperator(SearchBoolean.OR);
            }
            // A trip request covers two object types, so both values are added with OR. Requesting
            // locations and trips gives [item.object_type=='<placemark>'|'<trip>'|'<recent
            // trip>'].
            searchString.addValue("magellan.com:route:trip");
            searchString.addOperator(SearchBoolean.OR);
            searchString.addValue("magellan.com:route:recentTrip");
            firstObjectType = false;
        }
        if (q.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeContact))
        {
            if (!firstObjectType)
            {
                searchString.addOperator(SearchBoolean.OR);
            }
            searchString.addValue("magellan.com:contact");
            firstObjectType = false;
        }
        if (!firstObjectType)
        {
            searchString.finishKey();
        }

        List<StorageItem> searchResult = null;
        // If firstObjectType is still true, no type was added and the open term must not be
        // searched.
        shouldSearchItems = !firstObjectType; // if we haven't added to the list, we don't want to search

        qbEnd = System.nanoTime();
        if (!shouldSearchItems)
        {
            // No type was requested, so the result is empty. Every timestamp gets the same value,
            // so the logged durations are zero.
            mArray = new PersistenceSearchResult[0];
            sr1End = System.nanoTime();
            sr2End = sr1End;
            sr3End = sr1End;
            iterEnd = sr1End;
            filtEnd = sr1End;
            arrEnd = sr1End;
        }
        else
        {
            // The lock is held through the item search, the safe search, the membership walk and
            // the wrapping, so the expiry flag cannot change between these steps.
            synchronized (mMapSafeExpiredLock)
            {
                if (mMapSafeExpired)
                {
                    searchResult = new ArrayList<StorageItem>();
                }
                else
                {
                    searchResult = searchString.searchItems(transaction, mMapSafe);
                }
                sr1End = System.nanoTime();
    
                // Builds [safe.name=='n1'|'n2'...] from the query's safe names, joined by OR
                // inside one term.
                SearchBuilder safeSearch = new SearchBuilder();
                safeSearch.addKey("safe.name", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                boolean firstSafeName = true;
                for (String name : q.mNameExceptions)
                {
                    if (!firstSafeName)
                    {
                        safeSearch.addOperator(SearchBoolean.OR);
                    }
                    safeSearch.addValue(name);
                    firstSafeName = false;
                }
                if (!firstSafeName)
                {
                    safeSearch.finishKey();
                }
    
                List<StorageSafe> safeSearchResult;
                List<StorageSafe> safeSearchResult2;
                sr2End = System.nanoTime();
    
                // With no names, no safe is searched and no item counts as being in a named safe.
                if (firstSafeName)
                { // there were no names
                    safeSearchResult2 = new ArrayList<StorageSafe>();
                }
                else
                {
                    if (mMapSafeExpired)
                    {
                        safeSearchResult = new ArrayList<StorageSafe>();
                    }
                    else
                    {
                        safeSearchResult = safeSearch.searchSafes(transaction, mMapSafe);
                    }
    
                    // Keep only the safes whose names match one of the requested names, ignoring case
                    TreeSet<String> safeNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    // A case-insensitive set, so a stored safe named "recentlyselected" matches a
                    // requested "RecentlySelected".
                    safeNames.addAll(q.mNameExceptions);
                    safeSearchResult2 = new ArrayList<StorageSafe>(safeSearchResult.size());
                    for (StorageSafe s : safeSearchResult)
                    {
                        if (safeNames.contains(s.getName()))
                        {
                            safeSearchResult2.add(s);
                        }
                    }
                }
                sr3End = System.nanoTime();
    
                // Source IDs of every item in any matching safe. Using a set means an item held by
                // several safes is counted once.
                Set<String> ruleExceptionEntityIDs = new TreeSet<String>();
                for (StorageSafe s : safeSearchResult2)
                {
                    List<StorageItem> itemsInSafe = s.getItems(transaction, 0, 0);
                    for (StorageItem i : itemsInSafe)
                    {
                        ruleExceptionEntityIDs.add(i.getSourceId());
                    }
                }
                iterEnd = System.nanoTime();
    
                // IncludeByDefault returns everything of the requested types except items in the
                // named safes. ExcludeByDefault returns only items in them.
                boolean defaultIsInclude = (q.mDefaultSearchMode == DataStore.Query.DefaultSearchMode.IncludeByDefault) ? true : false;
                List<PersistenceSearchResult> resultList = new ArrayList<PersistenceSearchResult>();
                for (StorageItem i : searchResult)
                {
                    boolean valueInSafeExceptionList = ruleExceptionEntityIDs.contains(i.getSourceId());
                    // This is an exclusive-or of the two flags. Example: under IncludeByDefault
                    // with names {"RecentlySelected"}, an item in that safe is dropped and every
                    // other item is kept; under ExcludeByDefault it is the other way round.
                    boolean includeValue = (defaultIsInclude && !valueInSafeExceptionList) || (!defaultIsInclude && valueInSafeExceptionList);
    
                    if (!includeValue)
                        continue;
    
                    // Every item here came from the type search above, so only the object types it
                    // listed can appear; any other type throws IllegalStateException.
                    String objectType = i.getObjectType();
                    PersistenceSearchResult persistenceObject;
                    if (objectType.equals("magellan.com:placemark"))
                    {
                        persistenceObject = new PersistedLocation(new BackingEntityMapsafe(this, i), transaction);
                    }
                    else if (objectType.equals("magellan.com:route:trip") || objectType.equals("magellan.com:route:recentTrip"))
                    {
                        persistenceObject = new PersistedTrip(new BackingEntityMapsafe(this, i), transaction);
                    }
                    else if (objectType.equals("magellan.com:contact"))
                    {
                        persistenceObject = new PersistedContact(new BackingEntityMapsafe(this, i), transaction);
                    }
                    else if (objectType.equals("magellan.com:placemark:reminder"))
                    {
                        persistenceObject = new PersistedLocationReminder(new BackingEntityMapsafe(this, i), transaction);
                    }
                    else
                    {
                        throw new IllegalStateException("Unexpected object type in item list.");
                    }
    
                    // An object whose getLocation returns null is released and left out, so
                    // callers never receive an entry without a location.
                    if (!isValidPersistenceObject(persistenceObject)) {
                        // We found an invalid entry in the database, skip it.
                        Logger.w(TAG,"Invalid persistence object "+persistenceObject.getName());
                        persistenceObject.release();
                        continue;
                    }
    
                    resultList.add(persistenceObject);
                }
    
                filtEnd = System.nanoTime();
                mArray = resultList.toArray(new PersistenceSearchResult[resultList.size()]);
                arrEnd = System.nanoTime();
            }
        }

        // The general path sorts in Java using the data store's comparators. For other sort orders
        // the array keeps the order the store returned.
        if (q.mSortOrder == DataStore.Query.SortOrder.SortByLastUsage)
        {
            Arrays.sort(mArray, new DataStore.EntityUsageTimeSorter(transaction));
        }
        else if (q.mSortOrder == DataStore.Query.SortOrder.SortByName)
        {
            Arrays.sort(mArray, new DataStore.EntityNameSorter());
        }
        else if (q.mSortOrder == DataStore.Query.SortOrder.SortByLastAddedToWishlistDesc)
        {
            Arrays.sort(mArray, new DataStore.EntityAddedTimeSorter(transaction));
        }
        sortEnd = System.nanoTime();
        
        // Each duration is a nanosecond difference divided by 1,000,000 in integer arithmetic,
        // giving whole milliseconds. The time spent building the query is not logged.
        Logger.v("MapSafeSearch", "Item query run  : "+((sr1End-qbEnd)/1000000));
        Logger.v("MapSafeSearch", "Safe query run  : "+((sr3End-sr2End)/1000000));
        Logger.v("MapSafeSearch", "Safe iterate    : "+((iterEnd-sr3End)/1000000));
        Logger.v("MapSafeSearch", "Filter          : "+((filtEnd-iterEnd)/1000000));
        Logger.v("MapSafeSearch", "Sort            : "+((sortEnd-arrEnd)/1000000));
        
        return new JavaSearchResultList(mArray);
    }

    /**
     * An object is valid when getLocation returns non-null. The Location is released at once
     * because only whether it exists matters here.
     */
    private boolean isValidPersistenceObject(PersistenceSearchResult object)
    {
        Location location = object.getLocation();
        boolean valid = location != null;
        
        if (location != null)
        {
            location.release();
        }

        return valid;
    }

    /**
     * Returns the entity if it exists, otherwise null.
     * 
     * @param id
     * @return
     */
    @Override
    BackingEntity getBackingEntityByID(DataStore.Transaction transaction, String id)
    {
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                // Looks up by source ID, the entity ID used elsewhere in the data layer. Returns
                // null when the item is absent or the store has expired.
                StorageItem item = mMapSafe.findItemBySourceId(transaction, id);
        
                BackingEntityMapsafe ent;
                if (item != null)
                {
                    ent = new BackingEntityMapsafe(this, item);
                }
                else
                {
                    ent = null;
                }
        
                return ent;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the entity if it exists, otherwise null.
     * 
     * @param lid
     * @return
     */
    BackingEntity getBackingEntityByLocalID(DataStore.Transaction transaction, long lid)
    {
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                // Same as getBackingEntityByID, but uses the store's local numeric ID.
                StorageItem item = mMapSafe.findItemById(transaction, lid);
        
                BackingEntityMapsafe ent;
                if (item != null)
                {
                    ent = new BackingEntityMapsafe(this, item);
                }
                else
                {
                    ent = null;
                }
        
                return ent;
            } else {
                return null;
            }
        }
    }
    
    /**
     * Creates an item named with the entity ID and sets its object type to mimeType. Unlike
     * getSingularEntity, it does no duplicate check. Returns null when the store has expired.
     */
    @Override
    BackingEntity createEntity(DataStore.Transaction transaction, String entityId, String mimeType)
    {
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                StorageItem item = mMapSafe.createItem(transaction, entityId, null);
                item.setObjectType(transaction, mimeType);
        
                BackingEntityMapsafe ent;
                ent = new BackingEntityMapsafe(this, item);
        
                return ent;
            } else {
                return null;
            }
        }
    }

    /**
     * Finds items of objectType at the same place as persistedLocation. A search within a box of
     * 0.0001 around its position narrows the candidates, and sameLocationAs makes the final
     * choice. A null location returns every item of the type; a location with no position returns
     * an empty list.
     */
    @Override
    Collection<? extends BackingEntity> getMatchingLocationEntities(DataStore.Transaction transaction, PersistedLocation persistedLocation,
                                                                    final String objectType)
    {
        SearchBuilder searchString = new SearchBuilder();

        final List<BackingEntityMapsafe> retVal;
        if (persistedLocation != null)
        {
            // Restrict the search to a small bounding box around the location.
            GeographicCoord position = new GeographicCoord();
            if (!persistedLocation.getPosition(position))
            {
                // With no position I can't query for contacts. Just return empty list.
                return new ArrayList<BackingEntity>();
            }
            
            // Added directly to latitude and longitude by addBBoxValueAround, so the box spans
            // twice this amount on each axis.
            final double aLittleRadius = 0.0001;
            searchString.addKey("proximity.bbox", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
            searchString.addBBoxValueAround(position, aLittleRadius);
            searchString.finishKey();
            searchString.addOperator(SearchBoolean.AND);
        }
        // With a location this gives
        // [proximity.bbox=='south,west,north,east'][item.object_type=='<type>']. The two terms are
        // combined by the implicit AND between closed terms.
        searchString.addKey("item.object_type", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
        searchString.addValue(objectType);
        searchString.finishKey();

        synchronized (mMapSafeExpiredLock)
        {
            if (mMapSafeExpired)
            {
                retVal = new ArrayList<BackingEntityMapsafe>();
            }
            else
            {
                List<StorageItem> search = searchString.searchItems(transaction, mMapSafe);
        
                retVal = new ArrayList<BackingEntityMapsafe>(search.size());
                for (StorageItem i : search)
                {
                    BackingEntityMapsafe be = new BackingEntityMapsafe(this, i);
        
                    // The box is only a rough filter; sameLocationAs decides which candidates are
                    // kept.
                    if (persistedLocation == null || persistedLocation.sameLocationAs(transaction, be))
                    {
                        retVal.add(new BackingEntityMapsafe(this, i));
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Finds candidate trips: the object type for tripType, the exact name when the trip has one,
     * and a waypoints attribute exactly equal to the trip's combined location string. Returns an
     * empty list when the store has expired.
     */
    @Override
    Collection<? extends BackingEntity> getPossibleTripEntities(DataStore.Transaction transaction, PersistedTrip persistedTrip,
                                                                PersistedTrip.TripType tripType)
    {
        synchronized (mMapSafeExpiredLock)
        {
            List<BackingEntityMapsafe> retVal;
            if (mMapSafeExpired) {
                retVal = new ArrayList<BackingEntityMapsafe>();
            } else {
                SearchBuilder searchString = new SearchBuilder();
                searchString.addKey("item.object_type", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                searchString.addValue(getObjectTypeForTripType(tripType));
                searchString.finishKey();
                // A trip with no name matches candidates of any name, as long as type and
                // waypoints agree.
                if (persistedTrip.getName() != null)
                {
                    searchString.addOperator(SearchBoolean.AND);
                    searchString.addKey("item.name", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                    searchString.addValue(persistedTrip.getName());
                    searchString.finishKey();
                }
                searchString.addOperator(SearchBoolean.AND);
                // The whole combined string is compared exactly, so the same waypoints in another
                // order or format do not match.
                searchString.addKey("waypoints", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                String combinedLocationsString = persistedTrip.getCombinedLocationString();
                searchString.addValue(combinedLocationsString);
                searchString.finishKey();
        
                List<StorageItem> search = searchString.searchItems(transaction, mMapSafe);
        
                retVal = new ArrayList<BackingEntityMapsafe>(search.size());
                for (StorageItem i : search)
                {
                    retVal.add(new BackingEntityMapsafe(this, i));
                }
            }
            
            return retVal;
        }
    }

    /**
     * Removes all items from every safe with the given name.
     * 
     * @param safeName
     */
    @Override
    void clearSafe(DataStore.Transaction transaction, String safeName)
    {
        List<StorageSafe> safeList = getSafesWithName(transaction, safeName, false);

        for (StorageSafe currentSafe : safeList)
        {
            List<StorageItem> itemList = currentSafe.getItems(transaction, 0, 0);
            for (StorageItem currentItem : itemList)
            {
                // Takes each item out of the safe only; the items stay in the store. Trips,
                // contacts, locations and saved searches left in no safe become candidates for the
                // orphan passes of cleanup.
                currentSafe.removeItem(transaction, currentItem);
            }
        }
    }

    /**
     * Reads templates stored under the name deviceID_appVersion, with one attribute per country
     * whose value is that country's template. Device "D1" and version "2.0" look for "D1_2.0".
     * canCreate is false, so it returns null when no such item exists.
     */
    @Override
    PersistedContentTemplateSet getStoredContentTemplateSet(DataStore.Transaction transaction, String appVersion)
    {
        String name = mDeviceID+"_"+appVersion;
        StorageItem entity = getSingularEntity(transaction, name, "magellan.com:content_templates", false, true);

        PersistedContentTemplateSet retVal;
        if (entity == null)
        {
            // no templates set
            retVal = null;
        }
        else
        {
            List<StorageAttribute> contentTemplates = entity.getAttributes(transaction, 0, 0);
            retVal = new PersistedContentTemplateSet(name);

            for (StorageAttribute templateAttr : contentTemplates)
            {
                // Every attribute on the item is taken as a country template; keys are not
                // filtered.
                retVal.setCountryTemplate(templateAttr.getKey(), templateAttr.getValue());
            }
        }
        return retVal;
    }

    /**
     * Creates the item if needed and writes one singular string attribute per country. Countries
     * not in the map keep any value stored earlier.
     */
    @Override
    void setStoredContentTemplateSet(DataStore.Transaction transaction, Map<String, String> newContentTemplates, String appVersion)
    {        
        String name = mDeviceID+"_"+appVersion;
        final StorageItem item = getSingularEntity(transaction, name, "magellan.com:content_templates", true, true);

        BackingEntityMapsafe be = new BackingEntityMapsafe(this, item);

        Set<String> supportedCountries = newContentTemplates.keySet();
        for (String country : supportedCountries)
        {
            String templateForCountry = newContentTemplates.get(country);
            be.setSingularStringAttribute(transaction, country, templateForCountry);
        }
    }

    /**
     * Example: three destinations and flags {2, 1} give "2,1,0". Flags beyond the destination
     * count are ignored and missing ones become 0. With no destinations the result is an empty
     * string.
     */
    private String formatSharedRouteFlags(PersistedActiveRoute activeRoute) 
    {   // Attach a list of waypoint types to the shared route
        StringBuilder flags = new StringBuilder();
        int total = (activeRoute.mDestinations != null) ? activeRoute.mDestinations.getLocationCount() : 0;
        int i = 0;
        while (i < total && activeRoute.mDestinationFlags != null && i < activeRoute.mDestinationFlags.length) {
        	if (i != 0) flags.append (",");
        	flags.append ("" + activeRoute.mDestinationFlags[i]);        	
        	i++;
        }
        while (i < total) {
        	if (i != 0) flags.append (",");
        	flags.append ("0");
        	i++;
        }                
        return flags.toString();
    }
    
    /**
     * Writes the route into the item's attributes and geometry and returns the wrapper. A null
     * route resets every field: trip ID set to null, zero completed waypoints and sequence, empty
     * path and flags, the car-fastest preset and a zero update time. getPersistedActiveRouteData
     * returns null for a route whose trip ID reads back as null.
     */
    private BackingEntityMapsafe setActiveRouteData(DataStore.Transaction transaction, PersistedActiveRoute newActiveRoute, StorageItem mapsafeItem)
    {
        BackingEntityMapsafe activeRouteEntity = new BackingEntityMapsafe(this, mapsafeItem);

        if (newActiveRoute != null)
        {
            String tripEntityID;
            if (newActiveRoute.mDestinations != null)
            {
                tripEntityID = newActiveRoute.mDestinations.getBackingEntity().getEntityID();
            }
            else
            {
                tripEntityID = null;
            }
            activeRouteEntity.setSingularStringAttribute(transaction, "tripEntityID", tripEntityID);
            activeRouteEntity.setSingularNumberAttribute(transaction, "completedWaypoints", newActiveRoute.mCompletedWaypoints);
            activeRouteEntity.setGeometryWKT(transaction, newActiveRoute.mWKTEncodedPath);
            // Stored as the preset's ordinal and read back with values()[ordinal], so reordering
            // the preset enum would change the meaning of stored routes.
            activeRouteEntity.setSingularNumberAttribute(transaction, "routeOptType", newActiveRoute.mPresetRouteOptType.ordinal());
            activeRouteEntity.setSingularStringAttribute(transaction, "waypointFlags", formatSharedRouteFlags(newActiveRoute));
            activeRouteEntity.setSingularNumberAttribute(transaction, "sequenceNumber", newActiveRoute.mSequenceNumber);
            // mUpdateTime is in milliseconds since the epoch, which is what the Date constructor
            // expects.
            activeRouteEntity.setSingularDateAttribute(transaction, "updateTime", new Date(newActiveRoute.mUpdateTime));
        }
        else
        {
            activeRouteEntity.setSingularStringAttribute(transaction, "tripEntityID", null);
            activeRouteEntity.setSingularNumberAttribute(transaction, "completedWaypoints", 0);
            activeRouteEntity.setGeometryWKT(transaction, "");
            activeRouteEntity.setSingularNumberAttribute(transaction, "routeOptType", RouteUserPreferences.Preset.PRESET_CAR_FASTEST.ordinal());
            activeRouteEntity.setSingularStringAttribute(transaction, "waypointFlags", "");
            activeRouteEntity.setSingularNumberAttribute(transaction, "sequenceNumber", 0);
            activeRouteEntity.setSingularDateAttribute(transaction, "updateTime", new Date(0));
        }

        return activeRouteEntity;
    }
    
    /**
     * Writes into this device's active-route item, creating it if missing.
     */
    @Override
    void setPersistedActiveRoute(DataStore.Transaction transaction, PersistedActiveRoute newActiveRoute)
    {
        final StorageItem activeRouteItem = getActiveRouteEntity(transaction, true);
        setActiveRouteData( transaction, newActiveRoute,activeRouteItem);
    }
    
    /**
     * Writes the shared route into the single "DistributedRoute" item, then links that item into
     * the safe named safeNamespace.
     */
    @Override
    void setPersistedSharedRoute(DataStore.Transaction transaction, PersistedActiveRoute newActiveRoute, String safeNamespace)
    {
        final StorageItem activeRouteItem = getSharedRouteEntity(transaction, true);
        BackingEntity be = setActiveRouteData( transaction, newActiveRoute,activeRouteItem);
        // setActiveRouteData always returns a new wrapper, so this check always passes.
        if (be != null)
        {
            be.addToSafe(transaction, safeNamespace);
        }
    }

    /**
     * Looks up the device-profile item whose esn attribute equals deviceSerial. deviceModel is
     * only the name used for creation, which is turned off here. The item's string attributes are
     * copied into a DeviceProfile; returns null when no item is found.
     */
    @Override
    DeviceProfile getDeviceProfile(DataStore.Transaction transaction, String deviceModel, String deviceSerial)
    {
        StorageItem deviceProfileItem = getSingularEntityByAttribute(transaction, "magellan.com:device_profile", deviceModel, "esn", deviceSerial, false /*canCreate*/);
        DeviceProfile retVal;
        if (deviceProfileItem == null)
        {
            retVal = null;
        }
        else
        {
            BackingEntityMapsafe profileEntity = new BackingEntityMapsafe(this, deviceProfileItem);
            retVal = new DeviceProfile();
            // the model is stored as "<name> <number>"
            String fullModel = profileEntity.getSingularStringAttribute(transaction, "model");
            if (fullModel != null)
            {
                try
                {
                    // Splits at the last space: "Road 12" gives name "Road" and number "12". With
                    // no space, lastIndexOf returns -1, substring(0, -1) throws, and both fields
                    // stay unset.
                    retVal.mModelName = fullModel.substring(0, fullModel.lastIndexOf(' '));
                    retVal.mModelNumber = fullModel.substring(fullModel.lastIndexOf(' ') + 1);
                }
                catch (IndexOutOfBoundsException e)
                {
                    Logger.e(TAG, "Could not get model name and number details from " + fullModel, e);
                }
            }
            retVal.mSerialNumber = profileEntity.getSingularStringAttribute(transaction, "esn");
            retVal.mMapsafePNDToken = profileEntity.getSingularStringAttribute(transaction, "pnd");
            String strGPSFirstFixTime = profileEntity.getSingularStringAttribute(transaction, "first_fix");
            // setDeviceProfile writes a four-digit year. SimpleDateFormat reads a year with other
            // than two digits literally under a yy pattern, so that year is kept as written. A
            // parse failure leaves mGPSFirstFix unchanged.
            DateFormat formatter = new SimpleDateFormat("MM/dd/yy");
            try
            {
                if (strGPSFirstFixTime != null)
                {
                    Date GPSFirstFixTime = formatter.parse(strGPSFirstFixTime);
                    retVal.mGPSFirstFix = GPSFirstFixTime.getTime();
                }
            }
            catch (ParseException e)
            {
                Logger.e(TAG, "Could not parse GPSFirstFixTime from " + strGPSFirstFixTime, e);
            }
            retVal.mMapVersion = profileEntity.getSingularStringAttribute(transaction, "map_version");
            retVal.mIsSmartGPS = profileEntity.getSingularStringAttribute(transaction, "is_smart_gps");
            retVal.mPhantomAlertVer = profileEntity.getSingularStringAttribute(transaction, "basic_phantom_version");
            retVal.mPhantomAlertPremiumVer = profileEntity.getSingularStringAttribute(transaction, "premium_phantom_version");
            retVal.mSoftwareID = profileEntity.getSingularStringAttribute(transaction, "software");
            retVal.mDevMapsSize = profileEntity.getSingularStringAttribute(transaction, "device_maps_size");
            retVal.mDevFreeSpace = profileEntity.getSingularStringAttribute(transaction, "device_free_space");
            retVal.mSDMapsSize = profileEntity.getSingularStringAttribute(transaction, "sd_maps_size");
            retVal.mSDFreeSize = profileEntity.getSingularStringAttribute(transaction, "sd_free_space");
        }
        return retVal;
    }

    /**
     * Finds or creates the profile item by serial number, using the full model name when creating,
     * and writes each field as a string attribute.
     */
    @Override
    void setDeviceProfile(DataStore.Transaction transaction, DeviceProfile deviceProfile)
    {
        String model = deviceProfile.getFullModelName();
        StorageItem deviceProfileItem =
                                        getSingularEntityByAttribute(transaction, "magellan.com:device_profile", model, "esn", deviceProfile.mSerialNumber, true /* canCreate */);
        BackingEntityMapsafe mapsafeObject = new BackingEntityMapsafe(this, deviceProfileItem);

        mapsafeObject.setSingularStringAttribute(transaction, "model", model);
        mapsafeObject.setSingularStringAttribute(transaction, "esn", deviceProfile.mSerialNumber);
        mapsafeObject.setSingularStringAttribute(transaction, "pnd", deviceProfile.mMapsafePNDToken);
        // Written when no first fix is recorded, that is when mGPSFirstFix is zero or negative.
        String GPSFirstFixTime = "0/0/2000";
        if (deviceProfile.mGPSFirstFix > 0)
        {
            Time time = new Time();
            time.set(deviceProfile.mGPSFirstFix);
            // Android Time formats month/day/four-digit year in the device's local time zone.
            GPSFirstFixTime = time.format("%m/%d/%Y");
        }
        mapsafeObject.setSingularStringAttribute(transaction, "first_fix", GPSFirstFixTime);
        mapsafeObject.setSingularStringAttribute(transaction, "map_version", deviceProfile.mMapVersion);
        mapsafeObject.setSingularStringAttribute(transaction, "is_smart_gps", deviceProfile.mIsSmartGPS);
        // Both phantom versions are written only while the basic version is missing. Once stored,
        // later profile updates never overwrite either one.
        if (mapsafeObject.getSingularStringAttribute(transaction, "basic_phantom_version") == null)
        {
            mapsafeObject.setSingularStringAttribute(transaction, "basic_phantom_version", deviceProfile.mPhantomAlertVer);
            mapsafeObject.setSingularStringAttribute(transaction, "premium_phantom_version", deviceProfile.mPhantomAlertPremiumVer);
        }
        mapsafeObject.setSingularStringAttribute(transaction, "software", deviceProfile.mSoftwareID);
        mapsafeObject.setSingularStringAttribute(transaction, "device_maps_size", deviceProfile.mDevMapsSize);
        mapsafeObject.setSingularStringAttribute(transaction, "device_software_size", "0"); // unsupported
        mapsafeObject.setSingularStringAttribute(transaction, "device_free_space", deviceProfile.mDevFreeSpace);
        mapsafeObject.setSingularStringAttribute(transaction, "sd_maps_size", deviceProfile.mSDMapsSize);
        mapsafeObject.setSingularStringAttribute(transaction, "sd_software_size", "0"); // unsupported
        mapsafeObject.setSingularStringAttribute(transaction, "sd_free_space", deviceProfile.mSDFreeSize);

        // the map list is only written when none has been saved yet
        BackingEntity.IAttributeSet mapList = mapsafeObject.getAttributeSet(transaction, "map");
        // The device's map list is written once; later calls leave an existing list as it is, even
        // if deviceProfile.mMaps has changed.
        if (mapList.getSize() == 0)
        {
            mapList.clear();
            for (String s : deviceProfile.mMaps)
            {
                mapList.addItem(s);
            }
            mapList.commitChanges(transaction);
        }
    }


    /**
     * Rebuilds a PersistedActiveRoute from an active or shared route item. Returns null when the
     * item is null, has no tripEntityID, the store has expired, or the referenced item is missing
     * or is not of the trip type (a recent trip does not count). With loadWaypointList it also
     * reads the waypoint flags, sequence number and update time; otherwise it uses the
     * attached-route constructor with 0 as the last argument.
     */
    PersistedActiveRoute getPersistedActiveRouteData(DataStore.Transaction transaction, StorageItem activeRouteItem, boolean loadWaypointList)
    {   // This function retrieves either the attached active route, or a shared identical to it
    	PersistedActiveRoute retVal;
        if (activeRouteItem == null)
        {
            retVal = null;
        }
        else
        {
            BackingEntityMapsafe activeRouteEntity = new BackingEntityMapsafe(this, activeRouteItem);

            String tripEntityID = activeRouteEntity.getSingularStringAttribute(transaction, "tripEntityID");
            if (tripEntityID == null)
            {
                retVal = null;
            }
            else
            {
                // A missing completed count falls back to 0, and a missing route preset falls back
                // to the car-fastest ordinal.
                Integer completed = activeRouteEntity.getSingularNumberAttribute(transaction, "completedWaypoints");
                if (completed == null)
                {
                    completed = 0;
                }
                String wktEncodedPath = activeRouteEntity.getGeometryWKT();
                Integer routeOptType = activeRouteEntity.getSingularNumberAttribute(transaction, "routeOptType");
                if (routeOptType == null)
                {
                    routeOptType = RouteUserPreferences.Preset.PRESET_CAR_FASTEST.ordinal();
                }
                // Only the trip lookup is under the lock; the route item's own attributes above
                // are read through its wrapper.
                synchronized (mMapSafeExpiredLock)
                {
                    if (mMapSafeExpired)
                    {
                        retVal = null;
                    }
                    else
                    {
                        StorageItem tripItem = mMapSafe.findItemBySourceId(transaction, tripEntityID);

                        if (tripItem == null || !tripItem.getObjectType().equals("magellan.com:route:trip"))
                        {
                            retVal = null;
                        }
                        else
                        {
                            PersistedTrip activeRouteTrip = new PersistedTrip(new BackingEntityMapsafe(this, tripItem), transaction);
                            if (loadWaypointList)
                            {   // Retrieve shared route specific details
                                String brokenWaypointList = activeRouteEntity.getSingularStringAttribute(transaction, "waypointFlags");
                                int waypointArray[];
                                if (brokenWaypointList != null)
                                {
                                    // The stored "2,1,0" becomes {2, 1, 0}. A non-numeric part
                                    // becomes 0, and a stored empty string gives {0}, because
                                    // splitting "" yields one empty part.
                                    String splitWaypointList[] = brokenWaypointList.split(",");
                                    waypointArray = new int[splitWaypointList.length];
                                    for (int nWaypt = 0; nWaypt < splitWaypointList.length; nWaypt++)
                                    {
                                        try
                                        {
                                            waypointArray[nWaypt] = Integer.parseInt(splitWaypointList[nWaypt]);
                                        }
                                        catch (NumberFormatException e)
                                        {   // Selectable default
                                            waypointArray[nWaypt] = 0;
                                        }
                                    }
                                }
                                else
                                {
                                    Logger.e(TAG, "No waypoint flags found for distributed route!");
                                    // With no stored flags, there is one zero flag per trip
                                    // location.
                                    waypointArray = new int[activeRouteTrip.getLocationCount()];
                                }
                                Integer sequenceNumber = activeRouteEntity.getSingularNumberAttribute(transaction, "sequenceNumber");
                                if (sequenceNumber == null)
                                {
                                	sequenceNumber = 0;
                                }
                                Date updateTime = activeRouteEntity.getSingularDateAttribute(transaction, "updateTime");
	                            if (updateTime == null)
	                            {
	                            	// A missing update time becomes the current time, so the route
	                            	// looks as if it has just been updated.
	                            	updateTime = new Date(System.currentTimeMillis());
	                            }
                                // values()[routeOptType] throws ArrayIndexOutOfBoundsException if
                                // the stored ordinal is outside the preset enum.
                                retVal = new PersistedActiveRoute(completed, activeRouteTrip, waypointArray, wktEncodedPath, RouteUserPreferences.Preset.values()[routeOptType],sequenceNumber,updateTime.getTime());
                            }
                            else
                            {   // Default attached route - no update info
                                retVal =
                                         new PersistedActiveRoute(completed, activeRouteTrip, wktEncodedPath,
                                                                         RouteUserPreferences.Preset.values()[routeOptType],0);
                            }
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * This device's route, without waypoint flags. The item is not created if missing, so a device
     * with none gets null.
     */
    @Override
    PersistedActiveRoute getPersistedActiveRoute(DataStore.Transaction transaction)
    {   // Load an attached active route
        final StorageItem activeRouteItem = getActiveRouteEntity(transaction, false);
        return getPersistedActiveRouteData(transaction, activeRouteItem, false);
    }    
    
    /**
     * The shared route, with waypoint flags, sequence and update time. It is not created if
     * missing.
     */
    @Override
    PersistedActiveRoute getPersistedSharedRoute(DataStore.Transaction transaction)
    {   // Load any shared route
        final StorageItem activeRouteItem = getSharedRouteEntity(transaction, false);
        return getPersistedActiveRouteData(transaction, activeRouteItem, true);
    }
    
    /**
     * Unlike the route getters, this creates the one-touch item if it is missing.
     */
    @Override
    PersistedOneTouch getOneTouch(DataStore.Transaction transaction)
    {
        StorageItem oneTouchItem = getOneTouchEntity(transaction, true);
        return new PersistedOneTouch(new BackingEntityMapsafe(this, oneTouchItem), transaction);
    }

    /**
     * Returns recently selected streets tied to any of the given cities, optionally limited to a
     * box of 0.0001 around currentLocation. The result is empty when there are no cities, when the
     * location has no position, or when the store has expired.
     */
    @Override
    PersistedSelectedStreet[] getRecentlySelectedStreets(DataStore.Transaction transaction,PersistedSelectedArea[] cities,
                                                         PersistedLocation currentLocation)
    {
        PersistedSelectedStreet[] retVal;
        if (cities == null || cities.length == 0)
        {
            retVal = new PersistedSelectedStreet[0];
        }
        else
        {
            SearchBuilder queryStringBuilder = new SearchBuilder();
            queryStringBuilder.addKey("item.object_type", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
            queryStringBuilder.addValue("magellan.com:searchhistory:street");
            queryStringBuilder.finishKey();
    
            queryStringBuilder.addOperator(SearchBoolean.AND);
            String attributeName = "selectedAfterCity";
            // The term lists each city's entity ID joined by OR, for example
            // [selectedAfterCity=='c1'|'c2'].
            queryStringBuilder.addKey(attributeName, MapSafeSearchRequest.SearchOperator.STRICT_EQ);
            for (int cityIndex = 0; cityIndex < cities.length; ++cityIndex)
            {
                if (cityIndex != 0)
                {
                    queryStringBuilder.addOperator(SearchBoolean.OR);
                }
    
                PersistedSelectedArea currentCity = cities[cityIndex];
                queryStringBuilder.addValue(currentCity.getBackingEntity().getEntityID());
            }
            queryStringBuilder.finishKey();
    
            if (currentLocation != null)
            {
                GeographicCoord geographicCoord = new GeographicCoord();
                if (!currentLocation.getPosition(geographicCoord))
                {
                    // We can't use an invalid position to search
                    retVal = new PersistedSelectedStreet[0];
    
                    // Return the invalid array immediately
                    return retVal;
                }
    
                // Query by bounding box
                final double aLittleRadius = 0.0001;
                // AND between closed terms writes nothing, so the box term simply follows the city
                // term and narrows it.
                queryStringBuilder.addOperator(SearchBoolean.AND);
                queryStringBuilder.addKey("proximity.bbox", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
                queryStringBuilder.addBBoxValueAround(geographicCoord, aLittleRadius);
                queryStringBuilder.finishKey();
            }

            synchronized (mMapSafeExpiredLock)
            {
                if (mMapSafeExpired)
                {
                    retVal = new PersistedSelectedStreet[0];
                }
                else
                {
                    List<StorageItem> search = queryStringBuilder.searchItems(transaction, mMapSafe);
                    retVal = new PersistedSelectedStreet[search.size()];
        
                    int resultIndex = 0;
                    for (StorageItem i : search)
                    {
                        retVal[resultIndex] = new PersistedSelectedStreet(new BackingEntityMapsafe(this, i), transaction);
                        ++resultIndex;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Returns nLocations weather locations named WeatherLoc_0 to WeatherLoc_{n-1}, creating any
     * that are missing. Zero gives an empty array; a negative count throws
     * NegativeArraySizeException.
     */
    @Override
    PersistedWeatherSyncLocation[] getWeatherSyncLocations(DataStore.Transaction transaction, int nLocations)
    {
        PersistedWeatherSyncLocation[] retVal;
        retVal = new PersistedWeatherSyncLocation[nLocations];

        for (int i = 0; i < nLocations; ++i)
        {
            // Each index is its own singular entity, so duplicates of one name are reduced to one,
            // and an item without an isDefault attribute is preferred over one that has it.
            StorageItem weatherLoc = getSingularEntity(transaction, "WeatherLoc_" + i, "magellan.com:weatherloc", true, true);
            BackingEntityMapsafe be = new BackingEntityMapsafe(this, weatherLoc);
            retVal[i] = new PersistedWeatherSyncLocation(be, transaction);
        }

        return retVal;
    }

    /**
     * Finds saved keyword searches: items of the search object type with exact matches on
     * whichever of category IDs, subcategory IDs and keyword are set, then filtered by
     * sameSearchAs. Null categories or subcategories, or a null or empty keyword, leave that term
     * out, so any stored value matches it.
     */
    @Override
    Collection<? extends BackingEntity> getBackingEntitiesForKeywordSearchParameters(DataStore.Transaction transaction, PersistedKeywordSearchParameters persistedKeywordSearchParameters)
    {
        SearchBuilder queryStringBuilder = new SearchBuilder();
        queryStringBuilder.addKey("item.object_type", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
        queryStringBuilder.addValue("magellan.com:poisearch");
        queryStringBuilder.finishKey();

        String categoriesID = persistedKeywordSearchParameters.getPackedCategoryIDsString();
        String subcategoriesID = persistedKeywordSearchParameters.getPackedSubcategoryIDsString();
        String searchKeyword = persistedKeywordSearchParameters.getSearchKeyword();

        if (categoriesID != null)
        {
            queryStringBuilder.addOperator(SearchBoolean.AND);
            queryStringBuilder.addKey("poiCategoryID", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
            queryStringBuilder.addValue(categoriesID);
            queryStringBuilder.finishKey();
        }
        if (subcategoriesID != null)
        {
            queryStringBuilder.addOperator(SearchBoolean.AND);
            queryStringBuilder.addKey("poiSubcategoryID", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
            queryStringBuilder.addValue(subcategoriesID);
            queryStringBuilder.finishKey();
        }
        if (searchKeyword != null && searchKeyword.length() > 0)
        {
            queryStringBuilder.addOperator(SearchBoolean.AND);
            queryStringBuilder.addKey("poiSearchKeyword", MapSafeSearchRequest.SearchOperator.STRICT_EQ);
            queryStringBuilder.addValue(searchKeyword);
            queryStringBuilder.finishKey();
        }

        synchronized (mMapSafeExpiredLock)
        {
            List<BackingEntityMapsafe> retVal;
            if (mMapSafeExpired)
            {
                retVal = new ArrayList<BackingEntityMapsafe>();
            }
            else
            {
                List<StorageItem> search = queryStringBuilder.searchItems(transaction, mMapSafe);
    
                retVal = new ArrayList<BackingEntityMapsafe>(search.size());
        
                for (StorageItem i : search)
                {
                    final BackingEntityMapsafe be = new BackingEntityMapsafe(this, i);
                    // The search string only narrows the candidates; sameSearchAs decides which
                    // are returned.
                    if (persistedKeywordSearchParameters.sameSearchAs(transaction, be))
                    {
                        retVal.add(new BackingEntityMapsafe(this, i));
                    }
                }
            }

            return retVal;
        }
    }
    
    /**
     * This device's base-area item, named "Base area " plus the device ID and created if missing.
     */
    @Override
    BackingEntity getBaseAreaEntity(DataStore.Transaction transaction)
    {
        return new BackingEntityMapsafe(this, getSingularEntity(transaction, "Base area "+mDeviceID, "magellan.com:baseArea", true, true));
    }

    /**
     * Each subscription item from the store becomes a PremiumSubscription holding the item name
     * and a map of its attributes. A repeated key keeps its last value. Returns an empty list when
     * the store has expired.
     */
    @Override
    List<PremiumSubscription> getPremiumSubscriptions(DataStore.Transaction transaction)
    {
        synchronized (mMapSafeExpiredLock)
        {   
            List<PremiumSubscription> retVal;
            if (mMapSafeExpired)
            {
                retVal = new ArrayList<PremiumSubscription>();
            }
            else
            {
                List<StorageItem> subscriptions = mMapSafe.getHybridSubscriptions(transaction);
                retVal = new ArrayList<PremiumSubscription>();
        
                for (StorageItem i : subscriptions)
                {
                    List<StorageAttribute> tagList = i.getAttributes(transaction, 0, 0);
                    HashMap<String, String> tags = new HashMap<String, String>(tagList.size());
        
                    for (StorageAttribute t : tagList)
                    {
                        String key = t.getKey();
                        String val = t.getValue();
                        tags.put(key, val);
                    }
        
                    PremiumSubscription ps = new PremiumSubscription(i.getName(), tags);
                    retVal.add(ps);
                }
            }

            return retVal;
        }
    }


    /**
     * Logs every item and every safe with their fields, indented two more spaces per nesting
     * level. Only ProfiledMapSafeMapsafe gives access to the wrapped store needed to list them.
     */
    @Override
    void dump()
    {
        if (mMapSafe instanceof ProfiledMapSafeMapsafe)
        {
            Logger.i("BackingStoreDump", "Items:");
            for (Item i : ((ProfiledMapSafeMapsafe)mMapSafe).getWrappedObject().getAllItems(-1, -1))
            {
                dumpItem(i, "  ");
            }
            Logger.i("BackingStoreDump", "Safes:");
            for (Safe s : ((ProfiledMapSafeMapsafe)mMapSafe).getWrappedObject().getAllSafes(-1, -1))
            {
                dumpSafe(s, "  ");
            }
        }
        else
        {
            Logger.i("BackingStoreDump", "No dump performed, not supported by underlying data store");
        }
    }

    /**
     * Synchronises the store using the engine's access token. Without a token it only logs; a
     * StorageException during the sync is logged and not passed on. Nothing happens once the store
     * has expired.
     */
    @Override
    void sync()
    {
        EngineServiceParameters engineParams = EngineServiceParameters.getInstance();
        MapsafeAccessToken accessToken = engineParams.getMapsafeAccessToken();
        if (accessToken == null)
        {
            Logger.e(TAG, "No masafeAccessToken for syncing");
        }
        else
        {
            try
            {
                synchronized (mMapSafeExpiredLock)
                {
                    if (!mMapSafeExpired)
                    {
                        MapsafeUtils.syncMapsafeWithAccessTokenIfNecessary(mMapSafe, accessToken);
                    }
                }
            }
            catch (StorageStore.StorageException e)
            {
                Logger.e(TAG, "Exception while syncing", e);
                return;
            }
        }
    }

    /**
     * The transaction calls do not reach the store once it has expired, so a caller's start,
     * commit and rollback are skipped together and stay matched.
     */
    @Override
    void startTransaction()
    {
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                mMapSafe.startTransaction();
            }
        }
    }

    @Override
    void commitTransaction()
    {
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                mMapSafe.commitTransaction();
            }
        }
    }

    @Override
    void rollbackTransaction()
    {
        synchronized (mMapSafeExpiredLock)
        {
            if (!mMapSafeExpired)
            {
                mMapSafe.rollbackTransaction();
            }
        }
    }

    /**
     * Non-null strings are quoted and null is written as "(java.lang.String)null", so a null value
     * can be told apart from the text "null".
     */
    private static void dumpValue(String valueDesc, String value, String spacer)
    {
        StringBuilder retVal = new StringBuilder();
        retVal.append(spacer);
        retVal.append(valueDesc);
        if (value == null)
        {
            retVal.append(" = (java.lang.String)null");
        }
        else
        {
            retVal.append(" = \"");
            retVal.append(value);
            retVal.append("\"");
        }
        Logger.i("BackingStoreDump", retVal.toString());
    }

    private static void dumpValue(String valueDesc, long value, String spacer)
    {
        Logger.i("BackingStoreDump", spacer + valueDesc + " = " + value);
    }

    private static void dumpValue(String valueDesc, boolean value, String spacer)
    {
        Logger.i("BackingStoreDump", spacer + valueDesc + " = " + value);
    }

    private static void dumpValue(String valueDesc, Attribute.AttributeType value, String spacer)
    {
        Logger.i("BackingStoreDump", spacer + valueDesc + " = " + value.toString());
    }

    private static void dumpObjectBegin(String objectDesc, String spacer)
    {
        Logger.i("BackingStoreDump", spacer + objectDesc + ":");
    }

    /**
     * Logs only the referenced object's source ID, not its contents.
     */
    private static void dumpObjectReference(String objectDesc, BaseEntity obj, String spacer)
    {
        Logger.i("BackingStoreDump", spacer + objectDesc + " : " + obj.getSourceId());
    }

    /**
     * Logs the fields shared by items, safes and tags, at the caller's indent.
     */
    private static void dumpBaseEntity(BaseEntity baseEntity, String spacer)
    {
        dumpValue("source ID", baseEntity.getSourceId(), spacer);
        dumpValue("updated at", baseEntity.getUpdatedAt(), spacer);
        dumpValue("is deleted", baseEntity.isDeleted(), spacer);
        dumpValue("is read-only", baseEntity.isReadOnly(), spacer);
        dumpValue("local ID", baseEntity.getLocalId(), spacer);
    }

    private static void dumpGeometry(Geometry geometry, String spacer)
    {
        dumpObjectBegin("Geometry", spacer);
        String geometrySpacer = spacer + "  ";
        dumpValue("wkt", geometry.getWkt(), geometrySpacer);
    }

    /**
     * Each tag header is logged at spacer and its fields one level deeper.
     */
    private static void dumpTags(List<Tag> tagList, String spacer)
    {
        String tagSpacer = spacer + "  ";
        for (Tag t : tagList)
        {
            dumpObjectBegin("Tag", spacer);
            dumpValue("value", t.getValue(), tagSpacer);
            dumpBaseEntity(t, tagSpacer);
        }
    }

    private static void dumpAttributes(List<Attribute> attributeList, String spacer)
    {
        String attributeSpacer = spacer + "  ";
        for (Attribute a : attributeList)
        {
            dumpObjectBegin("Attribute", spacer);
            dumpValue("attribute type", a.getAttributeType(), attributeSpacer);
            dumpValue("key", a.getKey(), attributeSpacer);
            dumpValue("metadata", a.getMetadata(), attributeSpacer);
            dumpValue("source ID", a.getSourceId(), attributeSpacer);

            // The type only changes the label; every value is logged as the string getValue
            // returns.
            switch (a.getAttributeType())
            {
            case binary:
                dumpValue("value (base64)", a.getValue(), attributeSpacer);
                break;
            case number:
                dumpValue("value (number)", a.getValue(), attributeSpacer);
                break;
            case text:
                dumpValue("value", a.getValue(), attributeSpacer);
                break;
            case timestamp:
                dumpValue("value (timestamp)", a.getValue(), attributeSpacer);
                break;
            default:
                dumpValue("value (unknown type!)", a.getValue(), attributeSpacer);
                break;
            }
        }
    }

    /**
     * Items in a safe are listed by source ID only; their full details come from the separate item
     * listing in dump.
     */
    private static void dumpSafe(Safe safe, String spacer)
    {
        dumpObjectBegin("Safe", spacer);

        String safeSpacer = spacer + "  ";
        dumpValue("description", safe.getDescription(), safeSpacer);
        dumpValue("name", safe.getName(), safeSpacer);

        dumpTags(safe.getTags(-1, -1), safeSpacer);

        for (Item i : safe.getItems(-1, -1))
        {
            dumpObjectReference("contains", i, safeSpacer);
        }

        dumpBaseEntity(safe, safeSpacer);
    }

    private static void dumpItem(Item item, String spacer)
    {
        dumpObjectBegin("Item", spacer);

        String itemSpacer = spacer + "  ";
        dumpValue("description", item.getDescription(), itemSpacer);
        dumpValue("expires at", item.getExpiresAt(), itemSpacer);
        dumpGeometry(item.getGeometry(), itemSpacer);
        dumpValue("name", item.getName(), itemSpacer);
        dumpValue("object type", item.getObjectType(), itemSpacer);
        dumpValue("permalink", item.getPermalink(), itemSpacer);
        dumpValue("provider key", item.getProviderKey(), itemSpacer);
        dumpValue("provider name", item.getProviderName(), itemSpacer);

        dumpTags(item.getTags(-1, -1), itemSpacer);
        dumpAttributes(item.getAttributes(-1, -1), itemSpacer);

        dumpBaseEntity(item, itemSpacer);
    }

    /**
     * Returns the entity ID of the safe named name with the smallest entity_id, or null if there
     * is none. Ordering plus a limit of one gives the same choice on every call.
     */
    private String getPrimarySafeEntityId(DataStore.Transaction transaction, String name)
    {
        String primaryEntityId = null;
        String sel = "(name = ?)";
        String[] projection = new String[] { "entity_id" };
        Cursor c =
                        ((ProfiledMapSafeMapsafe)mMapSafe)
                                                                 .query(transaction, 
                                                                                MapSafeContract.Safes.CONTENT_URI,
                                                                                projection, 
                                                                                sel,
                                                                                new String[] { name },
                                                                                "entity_id",
                                                                                null,
                                                                                1,
                                                                                0);

        try
        {
            if (c.moveToNext())
            {
                primaryEntityId = c.getString(0);
            }
        }
        finally
        {
            c.close();
        }
        return primaryEntityId;
    }

    /**
     * Returns the local IDs of all safes with this name, ordered by entity_id like
     * getPrimarySafeEntityId, so index 0 is the safe that method picks. A limit of 0 returns all
     * rows.
     */
    private ArrayList<String> getSafeLocalIds(DataStore.Transaction transaction, String safeName)
    {
        String sel = "(name = ?)";
        String[] projection = new String[] { "_id" };
        Cursor c =
                        ((ProfiledMapSafeMapsafe)mMapSafe)
                                                                 .query(transaction, 
                                                                        MapSafeContract.Safes.CONTENT_URI, 
                                                                        projection, 
                                                                        sel, 
                                                                        new String[] { safeName }, 
                                                                        "entity_id", 
                                                                        null, 
                                                                        0, 
                                                                        0);
        ArrayList<String> returnValue = new ArrayList<String>(c.getCount());
        
        while (c.moveToNext())
        {
            String safeId = c.getString(0);
            returnValue.add(safeId);
        }
        c.close();
        
        return returnValue;
    }
    
    /**
     * Merges all safes with a specific name into one.
     * @return the local ID of the primary safe or null if there are none.
     */
    private String mergeSafesToPrimary(DataStore.Transaction transaction, String safeName)
    {
        Set<String> safeNamespaces;
        EnumSet<DataStore.Query.IncludedResultTypes> resultTypes;
        
        safeNamespaces = new TreeSet<String>(Collections.singleton(safeName));
        resultTypes = EnumSet.allOf(DataStore.Query.IncludedResultTypes.class);
        
        // The count decides whether merging is needed at all.
        ArrayList<String> allSafesLocalIds = getSafeLocalIds(transaction, safeName);
        
        // we move items into the safe we are going to use as main, if there are no safes or just one,
        // this operation is redundent.
        switch(allSafesLocalIds.size())
        {
        case 0:
            return null;
            
        case 1:
            return allSafesLocalIds.get(0);
            
        default:
            // continue
        }

        long start = System.nanoTime();
        // The same safe as allSafesLocalIds.get(0), because both queries order safes with this
        // name by entity_id.
        String primaryEntityId = getPrimarySafeEntityId(transaction,safeName);
        List<String> sqlParams = new ArrayList<String>();
        // Passing the primary's entity ID as the safe to exclude means only items held by the
        // other safes are selected. Every result type is included.
        String selection = MapSafeRawQuery.getSelectionString_localIDsOfItemsInSafes(
                                                                                     safeNamespaces,
                                                                                     resultTypes,
                                                                                     null, // attr
                                                                                     null, // attr type
                                                                                     primaryEntityId, // exclude safe
                                                                                     sqlParams);
        // get all items not in the primary safe.
        Cursor itemsNotInPrimary = ((ProfiledMapSafeMapsafe)mMapSafe)
                                         .query( transaction,
                                                 MapSafeContract.Items.CONTENT_URI, 
                                                 new String[] { "_id" }, 
                                                 "item_entities._id IN (" + selection + ")",
                                                 sqlParams.toArray(new String[sqlParams.size()]),
                                                 null,
                                                 null,
                                                 0 /*limit*/,
                                                 0 /*offset*/);
        Logger.i("MapSafeCleanup", "Moving "+itemsNotInPrimary.getCount()+" items into the primary "+safeName+" safe from "+(allSafesLocalIds.size()-1)+" other safes");
        // Inserting at Safes/<primary local ID>/items/<item local ID> links the item into the
        // primary safe. For example, primary 7 and item 42 give .../7/items/42.
        Uri safePrefix = Uri.withAppendedPath(MapSafeContract.Safes.CONTENT_URI, allSafesLocalIds.get(0)+"/items/");
        
        while(itemsNotInPrimary.moveToNext())
        {
            mMapSafe.insert(transaction, Uri.withAppendedPath(safePrefix, itemsNotInPrimary.getString(0)), null);
        }
        itemsNotInPrimary.close();
        
        // Safes from index 1 onward are deleted, so three safes sharing a name are reduced to one,
        // which now holds all their items.
        for (int i=1;i< allSafesLocalIds.size();++i)
        {
            mMapSafe.delete(transaction, Uri.withAppendedPath(MapSafeContract.Safes.CONTENT_URI, allSafesLocalIds.get(i)), null, null);
        }

        Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to move items to the primary safe");

        return allSafesLocalIds.get(0);
    }

    
    /**
     * Returns the links of the oldest items in a safe, skipping the most recent ones.
     * @param transaction
     * @param safeName the safe to look in; safes with this name are merged first
     * @param sortKey timestamp attribute to order by, most recent first
     * @param numberToSkip number of most recent items to keep
     * @return the safe item URIs, or null if there is no such safe
     */
    private Iterable<Uri> getOldFromSafe(DataStore.Transaction transaction, String safeName, String sortKey, int numberToSkip)
    {
        // Merging first means the skip count below applies across everything held under that name,
        // not per safe.
        String safeLocalId = mergeSafesToPrimary(transaction, safeName);
        if (safeLocalId == null)
        {
            return null;
        }
        Set<String> safeNamespaces;
        EnumSet<DataStore.Query.IncludedResultTypes> resultTypes;
        
        safeNamespaces = new TreeSet<String>(Collections.singleton(safeName));
        resultTypes = EnumSet.allOf(DataStore.Query.IncludedResultTypes.class);
        
        Attribute.AttributeType sortValueType = Attribute.AttributeType.timestamp;
        boolean descending = true;
        List<String> sqlParams = new ArrayList<String>();
        // The sort attribute and its type go to the subquery builder as well as to the ordering.
        String selection = MapSafeRawQuery.getSelectionString_localIDsOfItemsInSafes(
                                                                                     safeNamespaces,
                                                                                     resultTypes,
                                                                                     sortKey, // attr
                                                                                     sortValueType, // attr type
                                                                                     null, // exclude safe
                                                                                     sqlParams);
        String[] projection = new String[] { "_id" };
        int limit = 0; // no limit
        String sortParam = MapSafeRawQuery.getOrderString_byAttr(sortKey, sortValueType, descending);

        // numberToSkip is the offset into the newest-first order. With 100 and 130 matching items,
        // the newest 100 are skipped and 30 URIs are returned.
        Cursor cursor =
                        ((ProfiledMapSafeMapsafe)mMapSafe)
                                                                 .query( transaction,
                                                                         MapSafeContract.Items.CONTENT_URI, 
                                                                         projection, 
                                                                         "item_entities._id IN (" + selection + ")",
                                                                         sqlParams.toArray(new String[sqlParams.size()]),
                                                                         sortParam, 
                                                                         null, 
                                                                         limit, 
                                                                         numberToSkip);
        try
        {
            Logger.i("MapSafeCleanup", " got "+cursor.getCount()+" old items from "+safeName);
            ArrayList<Uri> returnValue = new ArrayList<Uri>(cursor.getCount());
         
            // The URIs point at each item's place under the safe, not at the item itself. Items
            // that end up in no safe are what the later orphan passes look for.
            Uri prefix = Uri.withAppendedPath(MapSafeContract.Safes.CONTENT_URI, safeLocalId+"/items/");

            while(cursor.moveToNext())
            {
                Uri item = Uri.withAppendedPath(prefix, cursor.getString(0));
                returnValue.add(item);
            }
            return returnValue;
        }
        finally
        {
            cursor.close();
        }
    }
    
    /**
     * Keeps the 100 most recently used items in the RecentlySelected safe, ordered by
     * lastUsageTime, and returns the rest. The elapsed time is logged even if the call throws.
     */
    private Iterable<Uri> getOldRecents(DataStore.Transaction transaction)
    {
        long start = System.nanoTime();
        try
        {
            return getOldFromSafe(transaction, "RecentlySelected", "lastUsageTime", 100);
        }
        finally
        {
            Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get old recents to delete");
        }
    }
    
    /**
     * Same as getOldRecents for the Temporary safe, keeping the 24 most recently added items by
     * addedToWishlistTime.
     */
    private Iterable<Uri> getOldWishList(DataStore.Transaction transaction)
    {
        long start = System.nanoTime();
        try
        {
            return getOldFromSafe(transaction, "Temporary", "addedToWishlistTime", 24);
        }
        finally
        {
            Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get old wishlist to delete");
        }
    }

    /**
     * Returns item URIs for trips, recent trips and contacts that are in no live safe and are not
     * the trip named by a live active-route item's tripEntityID.
     */
    private Iterable<Uri> getOrphanTripsAndContacts(DataStore.Transaction transaction)
    {
        long start = System.nanoTime();
        String[] projection = new String[] { "_id" };
        // trips and contacts that are neither referenced by an active route nor contained in any safe
        String sel = "item_entities._id NOT IN (SELECT _ie._id FROM item_entities AS _ie WHERE _ie.entity_id IN ( SELECT _ia1.text_value FROM item_entities         AS _ie1 INNER JOIN item_attributes AS _ia1 ON (_ie1._id = _ia1.entity_local_id) INNER JOIN entities        AS _e1  ON (_ie1.entity_local_id = _e1._id) WHERE (_ie1.object_type = \"magellan.com:route:active-route\") AND (_ie1.deleted = 0) AND (_e1.deleted = 0) AND (_ia1.deleted = 0) AND (_ia1.key = \"tripEntityID\") ) UNION ALL SELECT _ie2._id FROM item_entities       AS _ie2 INNER JOIN entities      AS _e2  ON (_ie2.entity_local_id = _e2._id) INNER JOIN link_entities AS _le2 ON (_ie2._id = _le2.entity_local_id) INNER JOIN safe_entities AS _se2 ON (_le2.to_entity_local_id = _se2._id) INNER JOIN entities      AS _e3  ON (_se2.entity_local_id = _e3._id) WHERE (_ie2.deleted = 0) AND (_e2.deleted = 0) AND (_le2.deleted = 0) AND (_se2.deleted = 0) AND (_e3.deleted = 0) AND (_ie2.object_type IN (\"magellan.com:route:trip\",\"magellan.com:route:recentTrip\",\"magellan.com:contact\"))) AND item_entities.object_type IN (\"magellan.com:route:trip\",\"magellan.com:route:recentTrip\",\"magellan.com:contact\")";
        
        Cursor cursor =
                        ((ProfiledMapSafeMapsafe)mMapSafe)
                                                                 .query( transaction,
                                                                         MapSafeContract.Items.CONTENT_URI, 
                                                                         projection, 
                                                                         sel,
                                                                         null, 
                                                                         null, 
                                                                         null, 
                                                                         0 /*limit*/, 
                                                                         0 /*offset*/);
        try
        {
            Logger.i("MapSafeCleanup", " got "+cursor.getCount()+" orphaned trips and contacts");
            ArrayList<Uri> returnValue = new ArrayList<Uri>(cursor.getCount());
            while(cursor.moveToNext())
            {
                // Built from the item's local _id under the items URI, so deleting it targets the
                // item itself.
                Uri item = Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI, cursor.getString(0));
                returnValue.add(item);
            }
            return returnValue;
        }
        finally
        {
            cursor.close();
            Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get orphan trips and contacts");
        }
    }
    
    /**
     * Raw query for the text values of attributeName on live, non-system items of the given object
     * types. It returns null when no types are given, so callers must check for that.
     */
    private Cursor getAllItemAttribute(DataStore.Transaction transaction, String[] objectType, String attributeName)
    {
        if (objectType.length==0)
        {
            return null;
        }
        
        String query = 
            "SELECT text_value FROM item_attributes"+
            " INNER JOIN item_entities ON (item_entities._id = item_attributes.entity_local_id)"+
            " INNER JOIN entities ON (entities._id = item_entities.entity_local_id)"+
            " WHERE (item_attributes.key = ?)"+
            " AND (item_entities.object_type IN "+MapSafeRawQuery.makeSQLPlaceholders(objectType.length,true)+")"+
            " AND (+item_attributes.deleted = 0)"+
            " AND (+item_entities.deleted = 0)"+
            " AND (+entities.deleted = 0)"+
            " AND (+entities.system = 0)";
        
        // Parameters follow the placeholders: the key first, then one per object type. Types
        // {"t1", "t2"} with "waypoints" give ["waypoints", "t1", "t2"].
        String[] params = new String[objectType.length+1];
        params[0] = attributeName;
        System.arraycopy(objectType, 0, params, 1, objectType.length);
        
        return ((ProfiledMapSafeMapsafe)mMapSafe).rawQuery(transaction, query,params);
    }
    
    /**
     * Adds to cumulativeSet every stride-th space-separated token of each attribute value,
     * starting at firstIndex. Example: "a b c d" with 0, 2 adds a and c; with 1, 2 adds b and d.
     */
    private void parseAllItemAttributeLists(DataStore.Transaction transaction,
                                            TreeSet<String> cumulativeSet,
                                            String[] objectType,                                            
                                            String attributeName,
                                            int firstIndex,
                                            int stride)
    {
        Cursor items = getAllItemAttribute(transaction, objectType, attributeName);
        if (items==null)
        {
            return;
        }
        try
        {
            while(items.moveToNext())
            {
                String[] values = items.getString(0).split(" ");
                for (int k=firstIndex;k<values.length;k+=stride)
                {
                    cumulativeSet.add(values[k]);
                }
             }
        }
        finally
        {
            items.close();
        }
    }
    
    /**
     * Returns item URIs for placemarks and saved searches that are in no live safe and whose
     * entity ID is not referenced by a trip's waypoints, a contact's location or a one-touch item
     * list.
     */
    private Iterable<Uri> getOrphanLocationsAndSearches(DataStore.Transaction transaction)
    {
        long start = System.nanoTime();
        
        // Collect the entity IDs referenced from trips, contacts and one touch items, then return the
        // locations and saved searches that are in no safe and not referenced.
        TreeSet<String> referenced = new TreeSet<String>();
        
        String[] tripObjectTypes = new String[] { "magellan.com:route:trip", "magellan.com:route:recentTrip" };
        // The even positions of each waypoint list are taken as referenced entity IDs.
        parseAllItemAttributeLists(transaction, referenced, tripObjectTypes, "waypoints", 0, 2);
        Logger.i("MapSafeCleanup", "got "+referenced.size()+" locations referenced from trips");
        Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get to A");
        
        String[] contactObjectTypes = new String[] { "magellan.com:contact"  };
        parseAllItemAttributeLists(transaction, referenced, contactObjectTypes, "location", 0, 2);
        Logger.i("MapSafeCleanup", "got "+referenced.size()+" locations referenced from contacts and trips");
        Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get to B");

        String[] onetouchObjectTypes = new String[] { "magellan.com:onetouch" };
        // One-touch lists are read from index 1 in steps of two, so the odd positions are
        // collected.
        parseAllItemAttributeLists(transaction, referenced, onetouchObjectTypes, "item", 1, 2);
        Logger.i("MapSafeCleanup", "got "+referenced.size()+" locations referenced from contacts and trips and locations + searches referenced from ontouch");
        Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get to C");
        
        String[] projection = new String[] { "entity_id,_id" };
        String sel = "item_entities._id NOT IN (SELECT _ie._id FROM item_entities       AS _ie INNER JOIN entities      AS _e1  ON (_ie.entity_local_id = _e1._id) INNER JOIN link_entities AS _le ON (_ie._id = _le.entity_local_id) INNER JOIN safe_entities AS _se ON (_le.to_entity_local_id = _se._id) INNER JOIN entities      AS _e2  ON (_se.entity_local_id = _e2._id) WHERE (_ie.deleted = 0) AND (_e1.deleted = 0) AND (_le.deleted = 0) AND (_se.deleted = 0) AND (_e2.deleted = 0) AND (_ie.object_type IN (\"magellan.com:placemark\",\"magellan.com:poisearch\"))) AND item_entities.object_type IN (\"magellan.com:placemark\",\"magellan.com:poisearch\")";
        
        Cursor cursor =
                        ((ProfiledMapSafeMapsafe)mMapSafe)
                                                                 .query( transaction,
                                                                         MapSafeContract.Items.CONTENT_URI, 
                                                                         projection, 
                                                                         sel,
                                                                         null, 
                                                                         null, 
                                                                         null, 
                                                                         0 /*limit*/, 
                                                                         0 /*offset*/);
        try
        {
            Logger.i("MapSafeCleanup", "got "+cursor.getCount()+" saved searches and locations not in any safe");
            
        Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get to D");
        
            ArrayList<Uri> returnValue = new ArrayList<Uri>();
            while(cursor.moveToNext())
            {
                // Column 0 is entity_id, checked against the referenced set; column 1 is the local
                // _id used to build the URI. The single projection string "entity_id,_id" yields
                // both columns.
                if (referenced.contains(cursor.getString(0)))
                {
                    continue;
                }
                Uri item = Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI, cursor.getString(1));
                returnValue.add(item);
            }
            Logger.i("MapSafeCleanup", "got "+returnValue.size()+" orphaned locations and saved searches");
            Logger.i("MapSafeCleanup", "took "+((System.nanoTime()-start)/1000000000.0)+" seconds to get locations and searches to delete");
            return returnValue;
        }
        finally
        {
            cursor.close();
        }
    }
    
    /**
     * Returns true only if this call set the flag, and false if cleanup was already cancelled.
     */
    @Override
    public boolean cancelCleanup()
    {
        boolean retVal = !mCancelCleanup.get();
        
        if (retVal)
        {
            mCancelCleanup.set(true);
        }
        //else nothing to do - cleanup already cancelled
        
        return retVal;
    }
    
    /**
     * Deletes in four passes: old recents, old wishlist entries, orphaned trips and contacts, then
     * orphaned locations and saved searches. It requires ALLOW_DB_PERFORMANCE_HACKS, because every
     * pass uses raw SQL. Each pass has its own transaction, so one pass's accepted deletions are
     * in place before the next pass runs its query.
     */
    @Override
    void cleanup()
    {
        if (!ALLOW_DB_PERFORMANCE_HACKS)
        {
            Logger.e("MapSafeCleanup", "Mapsafe cleanup requires raw db hacks enabled");
            return;
        }
        
        // Cleared at the start, so a cancel made before cleanup begins has no effect on this run.
        mCancelCleanup.set(false);
        Iterator<Uri> iter = null;
        for (int pass=1;pass<=4;++pass)
        {
            // Checked before each pass opens its transaction, so a cancel leaves no transaction
            // open.
            if (mCancelCleanup.get())
            {
                Logger.i("mapsafeCleanup","Cleanup cancelled");
                return;
            }
            
            DataStore.Transaction transaction = beginTransaction();
            
            try
            {
                switch(pass)
                {
                case 1:
                    Logger.i("mapsafeCleanup","Cleanup recents");
                    iter = getOldRecents(transaction).iterator();
                    break;
                case 2:
                    Logger.i("mapsafeCleanup","Cleanup wishlist");
                    iter = getOldWishList(transaction).iterator();
                    break;
                case 3:                 
                    Logger.i("mapsafeCleanup", "Cleanup OrphanedTripsAndContacts");
                    iter = getOrphanTripsAndContacts(transaction).iterator();
                    break;
                case 4: 
                    Logger.i("mapsafeCleanup", "Cleanup OrphanedLocations");
                    iter = getOrphanLocationsAndSearches(transaction).iterator();
                    break;
                default:
                    break;
                }

                // Cancelling mid-pass stops the deletes, but the pass is still accepted, so the
                // deletions made so far are kept.
                while (iter.hasNext()&&!mCancelCleanup.get())
                {
                    mMapSafe.delete(transaction, iter.next(), null, null);
                }

                // Reached only when the pass finishes without an exception. A failing pass is
                // logged and not accepted, and cleanup goes on to the next pass.
                transaction.accept();
                
            } catch (Exception e) {
                Logger.e("SmartGPS", "Exception in cleanup mapsafe: " + e.getMessage());
            }
            // Ends the transaction whether or not it was accepted, and its own failure is only
            // logged.
            try {
                transaction.endTransaction();
            } catch (Exception e) {
                Logger.e("SmartGPS", "Exception committing cleanup mapsafe: " + e.getMessage());
            }
        }
        Logger.i("mapsafeCleanup","Cleanup completed");
        
    }

    /**
     * Renames every safe that getSafesWithName finds for oldName, including case variants it
     * keeps. Safes already named newName are not merged with them.
     */
    @Override
    void renameSafes(DataStore.Transaction transaction, String oldName, String newName)
    {
        List<StorageSafe> ss = getSafesWithName(transaction, oldName,false /*canCreate*/);
        for (StorageSafe s : ss)
        {
            s.setName(transaction, newName);
        }
    }
    
}
