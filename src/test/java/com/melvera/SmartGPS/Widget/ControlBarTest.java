/*
 * Exercises ControlBar both inside an ActionMenuFragment and as the top bar layout. The first test
 * fills the menu through MenuHost's callback and adds a bar action. It checks that clicks reach
 * the listeners in order and that choosing an item dismisses the fragment. The others inflate
 * view_controlbar_top in a plain activity to check the search field's clear icon and the back
 * button's place and effect. They also check that disabling one icon action leaves another with
 * the same drawable undimmed.
 */
package com.melvera.SmartGPS.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvera.SmartGPS.ActionMenuFragment;
import com.melvera.SmartGPS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlBarTest {

    /** A screen that fills the action menu as the app's screens do. */
    public static class MenuHost extends FragmentActivity implements ActionMenuFragment.ActionMenuListener {
        /**
         * Names of the fired listeners in click order, compared whole by the first test.
         */
        final List<String> mClicked = new ArrayList<String>();

        @Override
        public void onCreateActionMenu(ActionMenuFragment menu) {
            menu.addItem("Save", record("Save"));
            menu.addItem(R.string.ID_COMMON_CLOSE_BUTTON, null);
        }

        /**
         * Each listener appends its own name, so the entries' order shows which listener fired
         * when.
         */
        View.OnClickListener record(final String name) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClicked.add(name);
                }
            };
        }
    }

    @Test
    public void actionMenuItemsAndBarActionsCallTheirListeners() {
        MenuHost host = Robolectric.buildActivity(MenuHost.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        // show is a fragment transaction; executing it at once lets the fragment be found by its
        // tag on the next line.
        ActionMenuFragment.show(fm, android.R.id.content, "menu", false);
        fm.executePendingTransactions();
        ActionMenuFragment menu = (ActionMenuFragment) fm.findFragmentByTag("menu");

        ControlBar bar = menu.getControlBar();
        // addAction returns the new view's id, used to find, click and disable that view.
        int go = bar.addAction("Go", ControlBar.Alignment.RIGHT, host.record("Go"));
        bar.findViewById(go).performClick();
        // The click comes before disabling, so "Go" is already recorded first.
        bar.enableAction(go, false);
        assertFalse(bar.findViewById(go).isEnabled());

        ListView list = (ListView) menu.getView().findViewById(R.id.menuList);
        assertEquals(2, list.getCount());
        // Clicks position 0, the "Save" item, after "Go", giving the expected order ["Go",
        // "Save"].
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Arrays.asList("Go", "Save"), host.mClicked);
        // The item's click closes the menu.
        fm.executePendingTransactions();
        // The dismissal is also a transaction, executed above before the tag lookup can give null.
        assertNull(fm.findFragmentByTag("menu"));
    }

    @Test
    public void topBarBackButtonGoesBackAndSearchFieldClearsItsText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.view_controlbar_top);
        ControlBar bar = (ControlBar) activity.findViewById(R.id.topControlBar);

        // The search field as SearchActivity adds it: the clear icon shows only over text.
        SearchWidget field = (SearchWidget) bar.addView(R.layout.view_searchbar, ControlBar.Alignment.LEFT);
        // The clear icon, whose visibility follows whether the field holds text.
        View clear = field.findViewById(R.id.cancelIcon);
        field.setSearchText("pizza");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", field.getSearchText());
        assertEquals(View.INVISIBLE, clear.getVisibility());

        // The back button stays first in the left group, before the field.
        ViewGroup left = (ViewGroup) bar.getChildAt(0);
        // Index 0 of the left group is the back button, so the field added after it sits at index
        // 1.
        assertEquals(field, left.getChildAt(1));
        left.getChildAt(0).performClick();
        // Runs anything the click posted to the main looper before checking that the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disablingAnIconActionDimsNoOtherActionWithThatIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.view_controlbar_top);
        ControlBar bar = (ControlBar) activity.findViewById(R.id.topControlBar);
        // The settings icon as TurnListActivity disables it and NavigationActivity's bar shows it.
        int disabled = bar.addAction(R.drawable.adp_controlbar_settings_bton, ControlBar.Alignment.RIGHT, null);
        int other = bar.addAction(R.drawable.adp_controlbar_settings_bton, ControlBar.Alignment.RIGHT, null);
        // Drawables loaded from one resource can share state, so dimming one action could dim
        // both; equal alpha after the call shows it did not.
        int alpha = ((ImageView) bar.findViewById(other)).getDrawable().getAlpha();
        bar.enableAction(disabled, false);
        assertEquals(alpha, ((ImageView) bar.findViewById(other)).getDrawable().getAlpha());
    }
}
