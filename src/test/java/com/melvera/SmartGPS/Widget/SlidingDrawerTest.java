/*
 * Tests SlidingDrawer inside the turn list layout: handle taps and open and close calls, and
 * released drags settling at the nearer end. Each size-change callback is recorded as {offset,
 * settled 1 or 0, closed size}. assertSettled checks the last record and the drawer's height.
 * settle advances the main looper clock by 1 s, so any animation finishes before the checks.
 */
package com.melvera.SmartGPS.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.melvera.SmartGPS.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingDrawerTest {

    /**
     * One record per callback: {offset, 1 if settled else 0, closedSize}, appended in call order.
     */
    private final List<int[]> mReports = new ArrayList<int[]>();
    private SlidingDrawer mDrawer;
    private View mHandle;
    /**
     * Height of the drawer's content; the fully open drawer measures this plus the handle's
     * height.
     */
    private int mContentHeight;

    @Before
    public void showTurnListScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The turn list screen's layout; its map fragment (not in the build yet) is left blank.
        LayoutInflater inflater = activity.getLayoutInflater().cloneInContext(activity);
        // Each <fragment> tag becomes a blank View, so the layout inflates without its map
        // fragment; other tags return null and inflate as usual.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return "fragment".equals(name) ? new View(context, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        activity.setContentView(inflater.inflate(R.layout.activity_turnlist, null));
        mDrawer = (SlidingDrawer) activity.findViewById(R.id.turnListSlidingDrawer);
        mHandle = activity.findViewById(R.id.turnListSlidingDrawerHandle);
        mDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener() {
            @Override
            public void onDrawerSizeChanged(int offset, boolean settled, int closedSize) {
                mReports.add(new int[] {offset, settled ? 1 : 0, closedSize});
            }
        });
        // Layout must run before heights are read: before it, getHeight is 0 and the assertion
        // below fails.
        settle();
        mContentHeight = activity.findViewById(R.id.turnListLayout).getHeight();
        assertTrue(mContentHeight > 0);
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertSettled(int offset, int height) {
        // The tests expect offset -10001 when settled closed and -10002 when settled open; the
        // closed size must equal the handle's height.
        assertArrayEquals(new int[] {offset, 1, mHandle.getHeight()}, mReports.get(mReports.size() - 1));
        assertEquals(height, mDrawer.getHeight());
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is the handle's horizontal middle; each event goes through the drawer's own dispatch,
        // as a finger's would.
        MotionEvent event = MotionEvent.obtain(now, now, action, mHandle.getWidth() / 2f, y, 0);
        mDrawer.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the handle by dy pixels and lets go; returns the last report before letting go. */
    private int[] drag(float dy) {
        float y = mHandle.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, y);
        touch(MotionEvent.ACTION_MOVE, y + Math.signum(dy) * 20);
        touch(MotionEvent.ACTION_MOVE, y + dy);
        // The record taken before ACTION_UP shows the drawer following the finger, still
        // unsettled.
        int[] moving = mReports.get(mReports.size() - 1);
        touch(MotionEvent.ACTION_UP, y + dy);
        // After the release, the drawer animates to an end; settle lets that animation finish.
        settle();
        return moving;
    }

    @Test
    public void handleTapAndCallsOpenAndCloseTheDrawer() {
        assertTrue(mDrawer.isFullyClosed());
        // Before any touch, the drawer is only as tall as its handle.
        assertSettled(-10001, mHandle.getHeight());

        mHandle.performClick();
        settle();
        assertTrue(mDrawer.isFullyOpened());
        assertSettled(-10002, mHandle.getHeight() + mContentHeight);
        // The initial closed record and the open one make two, so more than two means at least one
        // record was reported in between.
        assertTrue(mReports.size() > 2);

        mDrawer.animateCloseDrawer();
        settle();
        assertTrue(mDrawer.isFullyClosed());
        assertSettled(-10001, mHandle.getHeight());

        mDrawer.animateOpenDrawer();
        settle();
        assertTrue(mDrawer.isFullyOpened());
    }

    @Test
    public void releasedDragSettlesAtTheNearerEnd() {
        // Up by three quarters of the content: it follows, then opens.
        int[] moving = drag(-mContentHeight * 3 / 4);
        assertArrayEquals(new int[] {mContentHeight * 3 / 4, 0, mHandle.getHeight()}, moving);
        assertTrue(mDrawer.isFullyOpened());
        assertSettled(-10002, mHandle.getHeight() + mContentHeight);

        // Down by three quarters: it closes (the drag is no tap on the handle).
        drag(mContentHeight * 3 / 4);
        // Both are checked, since not fully opened alone does not mean fully closed.
        assertFalse(mDrawer.isFullyOpened());
        assertTrue(mDrawer.isFullyClosed());
        assertSettled(-10001, mHandle.getHeight());
    }
}
