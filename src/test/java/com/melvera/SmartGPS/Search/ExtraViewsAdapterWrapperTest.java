/*
 * Checks that ExtraViewsAdapterWrapper puts its extra view before the wrapped adapter's rows in a
 * ListView. The extra row has no item, stays enabled, comes back as the given view and is kept out
 * of recycling. The wrapped rows shift by one and follow changes to the wrapped adapter.
 */
package com.melvera.SmartGPS.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExtraViewsAdapterWrapperTest {

    @Test
    public void extraRowComesFirstWithoutItemAndTheWrappedRowsFollowTheirAdapter() {
        Context context = RuntimeEnvironment.getApplication();
        // A mutable ArrayList, so that add works later; a bare Arrays.asList would reject it.
        ArrayAdapter<String> categories = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("Fuel", "Food")));
        View myPlaces = new View(context);
        ExtraViewsAdapterWrapper wrapper = new ExtraViewsAdapterWrapper(categories, Collections.singletonList(myPlaces));
        ListView list = new ListView(context);
        list.setAdapter(wrapper);

        // Two categories plus one extra view give 3 rows.
        assertEquals(3, list.getCount());
        assertNull(wrapper.getItem(0));
        assertTrue(wrapper.isEnabled(0));
        assertSame(myPlaces, wrapper.getView(0, null, list));
        // The extra row is never recycled into a category row.
        assertEquals(Adapter.IGNORE_ITEM_VIEW_TYPE, wrapper.getItemViewType(0));
        assertEquals("Fuel", wrapper.getItem(1));

        // The wrapper follows the wrapped adapter's change: 3 categories plus 1 gives 4, and
        // Parking, at wrapped index 2, is at position 3.
        categories.add("Parking");
        assertEquals(4, list.getCount());
        assertEquals("Parking", wrapper.getItem(3));
    }
}
