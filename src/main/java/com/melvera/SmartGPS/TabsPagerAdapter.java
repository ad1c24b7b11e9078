package com.melvera.SmartGPS;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;

/**
 * The pages of My Places: the wishlist, then the recent places, in the order of
 * {@link FragmentType} (the tabs' indices).
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    /** The pages, in tab order. */
    public enum FragmentType {
        WISHLIST_FRAGMENT,
        RECENTS_FRAGMENT
    }

    public TabsPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return (FragmentType.values()[position] == FragmentType.WISHLIST_FRAGMENT)
                ? new MyPlacesActivity.MyPlacesWishListFragment()
                : new MyPlacesActivity.MyPlacesRecentsFragment();
    }

    @Override
    public int getCount() {
        return FragmentType.values().length;
    }
}
