package com.melvera.SmartGPS;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A strip of tabs over a ViewPager, one per page: a tap on a tab turns the pager to its page, and
 * selectTab marks the tab of the page shown (and turns the pager there). The tab views come from
 * a {@link TabsAdapter}.
 */
public class TabsView extends LinearLayout {

    private TabsAdapter mAdapter;
    private ViewPager mViewPager;
    private int mCurrentItem;

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(TabsAdapter adapter) {
        mAdapter = adapter;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * @param position the pager page the tab stands for
     */
    public void addTab(final int position, int titleId) {
        View tab = mAdapter.getView(titleId);
        tab.setTag(position);
        ((Checkable) tab).setChecked(position == mCurrentItem);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(position);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void selectTab(int position) {
        mCurrentItem = position;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            ((Checkable) tab).setChecked(tab.getTag().equals(position));
        }
        if (mViewPager != null && mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position);
        }
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }
}
