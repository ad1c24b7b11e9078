/*
 * Drives a Rolodex over a three-item ArrayAdapter with synthetic touches and one programmatic
 * roll. Each listener callback except onInteractionStarted is logged as a string, and the test
 * checks the whole sequence and the view left showing. Idling the main looper for a second after
 * the drag and after the roll lets each animated roll reach its completion callback.
 */
package com.quanotra.SmartEco.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RolodexTest {

    private final List<String> mEvents = new ArrayList<String>();

    @Test
    public void tapsAndDragsRollThroughTheAdapterAndTellTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view takes its look from the square style given as an attribute set, with no layout
        // inflation.
        Rolodex rolodex = new Rolodex(activity,
                Robolectric.buildAttributeSet().setStyleAttribute("@style/square").build());
        activity.setContentView(rolodex);
        rolodex.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"weather", "fuel", "alerts"}));
        rolodex.addListener(new RolodexListener() {
            @Override
            public void onInteractionStarted() {
            }

            @Override
            public void onTap(int currentIndex) {
                mEvents.add("tap " + currentIndex);
            }

            @Override
            public void onRollStarted(int toIndex, boolean initiatedByUser, RolodexMotion rolodexMotion) {
                mEvents.add("start " + toIndex + " " + initiatedByUser + " " + rolodexMotion);
            }

            @Override
            public void onRollCompleted(int currentIndex, boolean initiatedByUser) {
                mEvents.add("done " + currentIndex + " " + initiatedByUser);
            }
        });

        // Down and up at the same y is a tap on the current index, 0.
        touch(rolodex, MotionEvent.ACTION_DOWN, 50);
        touch(rolodex, MotionEvent.ACTION_UP, 50);
        // Dragging up from y 90 to 20 rolls to the next item, reported as a user-initiated ROLL_UP
        // that ends at index 1.
        touch(rolodex, MotionEvent.ACTION_DOWN, 90);
        touch(rolodex, MotionEvent.ACTION_MOVE, 60);
        touch(rolodex, MotionEvent.ACTION_MOVE, 20);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A programmatic roll down, reported with initiatedByUser false, brings index 1 back to 0.
        rolodex.roll(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("[tap 0, start 1 true ROLL_UP, done 1 true, start 0 false ROLL_DOWN, done 0 false]",
                mEvents.toString());
        // Index 0 shows the adapter's first item in the simple list item's TextView.
        assertEquals("weather", ((TextView) rolodex.getCurrentView()).getText());
    }

    private static void touch(Rolodex rolodex, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and x stays at 50, so only the action and y vary; the
        // event comes from the platform's pool, hence recycle after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        rolodex.dispatchTouchEvent(event);
        event.recycle();
    }
}
