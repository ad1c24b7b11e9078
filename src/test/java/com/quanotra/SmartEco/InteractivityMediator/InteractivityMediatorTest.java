/*
 * Tests the shared InteractivityMediator on two fronts: how it paces map frames, and how it runs
 * queued rolodex updates. Frames are drawn on a render thread, so the test counts them with a
 * semaphore that the render listener releases, and waits for them with real-time timeouts.
 * Meanwhile it moves Robolectric's fake clock in exact steps. The frame test shows an idle pace of
 * 200 ms, and a 33 ms pace from a touch until 2 s after it ends. The update test shows that a
 * newer update of the same square takes the queued one's place, and that a delayed update waits
 * for the fake clock.
 */
package com.quanotra.SmartEco.InteractivityMediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The mediator as MapFragment and the squares use it. Robolectric's clock stands still until a test moves it,
 * so the mediator's thread sees time pass only when the test says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InteractivityMediatorTest {

    /**
     * The same instance the app's code gets, so state set here is what the mediator really uses.
     */
    private final InteractivityMediator mMediator = InteractivityMediator.getInstance();
    /**
     * Starts with no permits; each finished frame adds one, and each successful tryAcquire
     * consumes exactly one frame.
     */
    private final Semaphore mFrames = new Semaphore(0);
    /**
     * Labels of the updates, in the order they actually ran.
     */
    private final List<String> mRan = new ArrayList<String>();

    private static void clock(long milliseconds) {
        // Advances the main looper's fake clock, running everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private boolean frameWithin(long milliseconds) throws InterruptedException {
        // Real-time wait, since the frame is drawn on another thread; true means one frame was
        // consumed.
        return mFrames.tryAcquire(milliseconds, TimeUnit.MILLISECONDS);
    }

    @Test
    public void framesComeAtTheFrameTimeAndFasterWhileTheUserTouchesTheMap() throws Exception {
        // A live activity gives the view a window to be placed in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ViewportView view = new ViewportView(activity);
        // MapFragment.onCreateView's frame scheduler, gesture and render listeners
        view.setup(new ViewportView.FrameScheduler() {
            @Override
            public void resume() {
                mMediator.setFrameRenderer(view);
            }

            @Override
            public void pause() {
                mMediator.removeFrameRenderer(view);
            }
        }, new ViewportView.GestureStatusListener() {
            @Override
            public void onGestureBegin() {
                mMediator.startUserInteraction();
            }

            @Override
            public void onGestureEnd() {
                mMediator.endUserInteraction(2000L);
            }
        }, new ViewportViewRenderer.RenderEventListener() {
            @Override
            public void onRenderThreadStarted() {
                // The render thread registers itself with the mediator when it starts, and
                // deregisters when it stops.
                mMediator.registerGLThread(view);
            }

            @Override
            public void onFrameDrawCompleted() {
                // The mediator is told first, and the semaphore released after, so a test that
                // wakes on the release finds the frame already counted as drawn.
                mMediator.notifyFrameDrawComplete(view);
                mFrames.release();
            }

            @Override
            public void onRenderThreadStopped() {
                mMediator.deregisterGLThread(view);
            }
        });
        // A map with no engine yet: its frames draw nothing, but they are frames.
        view.setClient(new MapController(activity, null, null, null, "vespucci", 1.0f, null, false, null, null, false,
                "themes/", null), null);
        activity.setContentView(view);
        SurfaceHolder holder = view.getHolder();
        // Calls Robolectric's fake surface callbacks directly, standing in for a real 320 by 240
        // surface appearing.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        // Resuming calls the scheduler's resume, which makes this view the mediator's frame
        // renderer.
        view.onResume();
        // A long first wait allows for the render thread to start.
        assertTrue(frameWithin(5000));
        while (frameWithin(400)) {
            // the surface's own frame and the mediator's first, in either order
        }

        // After 199 ms no frame, after 1 more a frame: the idle frame time is 200 ms.
        clock(199);
        assertFalse(frameWithin(400));
        clock(1);
        assertTrue(frameWithin(2000));
        // 150 ms after that frame none comes, so the 200 ms interval restarts at each frame.
        clock(150);
        assertFalse(frameWithin(400));
        // a touch: 33 ms frames, until 2 s after the finger is lifted
        mMediator.startUserInteraction();
        assertTrue(frameWithin(2000));
        clock(33);
        assertTrue(frameWithin(2000));
        // Ending with 2000 keeps the fast pace for another 2 s; 150 ms after the frame at the 2 s
        // mark none comes, because the idle pace is back.
        mMediator.endUserInteraction(2000L);
        clock(2000);
        assertTrue(frameWithin(2000));
        clock(150);
        assertFalse(frameWithin(400));

        // Pausing removes the view from the shared mediator as its frame renderer, and the view is
        // then taken out of the window.
        view.onPause();
        ((ViewGroup) view.getParent()).removeView(view);
    }

    /** A square's update, as WeatherSquareController makes it: it tells the mediator whether its rolodex is seen. */
    private RolodexUpdateRunnable update(final String square, final String label) {
        // Each update reports its rolodex as not visible, then logs its label; the square name is
        // the queue identifier that the dedupe inserter compares.
        return new RolodexUpdateRunnable() {
            @Override
            public void run() {
                mMediator.setUpdatedRolodexVisible(false);
                mRan.add(label);
            }

            @Override
            public String getQueueIdentifier() {
                return square;
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public Rolodex getRolodex() {
                return null;
            }
        };
    }

    /** Runs what the mediator posts to the main thread until that many updates have run, or the time is up. */
    private void runUpdates(int count, long milliseconds) throws InterruptedException {
        // Polls every 10 ms of real time, idling the main looper each round, for at most
        // milliseconds / 10 rounds (5000 gives 500). It stops early once count updates have run.
        for (long i = 0; i < milliseconds / 10 && mRan.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queuedUpdatesRunInTheirOrderANewerOneOfASquareInPlaceOfTheQueuedOne() throws Exception {
        // DEDUPE_SAME_ITEM makes a newer update with the same identifier replace the queued one.
        RolodexUpdateQueue.Inserter inserter = new RolodexUpdateQueue.DupeDetectorInserter(RolodexUpdateQueue.DEDUPE_SAME_ITEM);
        mMediator.queueRolodexUpdate(update("WEATHER", "old weather"), inserter);
        mMediator.queueRolodexUpdate(update("GAS", "gas"), inserter);
        // Delayed by 1000 ms of the fake clock, which only clock() moves.
        mMediator.queueRolodexUpdateDelayed(update("ALERTS", "alerts"), inserter, 1000);
        mMediator.queueRolodexUpdate(update("WEATHER", "new weather"), inserter);
        runUpdates(2, 5000);
        // "new weather" runs where "old weather" was queued, ahead of gas.
        assertEquals(Arrays.asList("new weather", "gas"), mRan);

        // the delayed update, once its time has come
        clock(999);
        runUpdates(3, 400);
        assertEquals(2, mRan.size());
        clock(1);
        runUpdates(3, 5000);
        assertEquals(Arrays.asList("new weather", "gas", "alerts"), mRan);
    }
}
