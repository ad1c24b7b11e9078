/*
 * Builds a CrossPlatformMapsafeStore over a new Mapsafe database in a temporary folder and adds
 * three items with object types, optional point geometry and poiTypeID attributes. It then checks
 * which items searchItems returns for bracketed query strings, covering alternative values,
 * several groups, quoted apostrophes and a bounding box. The found helper strips the
 * "magellan.com:" prefix so that results compare as short types in returned order.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.SmartEco.Persistence.StorageAttribute;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageStore;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrossPlatformMapsafeStoreTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Each POI type id becomes its own text attribute; a null WKT leaves the item with no
     * geometry.
     */
    private static void item(StorageStore store, String name, String objectType, String wkt, String... poiTypeIds) {
        StorageItem item = store.createItem(null, name, null);
        item.setObjectType(null, objectType);
        item.setGeometry(null, wkt);
        for (String poiTypeId : poiTypeIds) {
            item.createAttribute(null, "poiTypeID", null, poiTypeId, StorageAttribute.AttributeType.text);
        }
    }

    private static List<String> found(StorageStore store, String query) {
        List<String> found = new ArrayList<String>();
        for (StorageItem item : store.searchItems(null, query)) {
            // Every item here has an object type starting with the prefix, so the substring cannot
            // fail.
            found.add(item.getObjectType().substring("magellan.com:".length()));
        }
        return found;
    }

    @Test
    public void queryGroupsAreAndedTheirValuesOredAndBoxesBoundPoints() {
        String path = new File(mFolder.getRoot(), "mapsafe.db").getPath();
        MapsafeWrapper mapsafe = MapsafeWrapper.create("", "", null, null, path);
        StorageStore store = new CrossPlatformMapsafeStore(mapsafe, "", path);
        item(store, "O'Neil", "magellan.com:placemark", "POINT(10 50)", "12", "34");
        // 0.001 degrees east of the placemark, which puts it outside the box queried below.
        item(store, "O'Neil", "magellan.com:contact", "POINT(10.001 50)", "12");
        item(store, "Trip", "magellan.com:route:trip", null);

        assertEquals(Arrays.asList("placemark", "route:trip"),
                found(store, "[item.object_type=='magellan.com:placemark'|'magellan.com:route:trip']"));
        assertEquals(Arrays.asList("contact"), found(store,
                "[item.object_type=='magellan.com:contact'|'magellan.com:route:trip'][item.name=='O''Neil']"));
        // Matches the trip by name and the placemark, which has both 12 and 34; the contact, which
        // has only 12, is not matched.
        assertEquals(Arrays.asList("placemark", "route:trip"), found(store, "[item.name=='Trip']|[poiTypeID=='12'_'34']"));
        // The box spans 49.9999–50.0001 and 9.9999–10.0001, so only the point at 10 50 falls
        // inside it.
        assertEquals(Arrays.asList("placemark"), found(store,
                "[proximity.bbox=='49.9999,9.9999,50.0001,10.0001'][item.object_type=='magellan.com:placemark'|'magellan.com:contact']"));
        mapsafe.release();
    }
}
