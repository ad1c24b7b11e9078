/*
 * Checks that ViewportView starts a render thread when its surface appears and passes the surface
 * calls and a requested frame to its client's renderer. After a pause and resume it must repeat
 * the same sequence. The test wires a frame scheduler whose resume requests a render, and a
 * listener that logs thread starts and counts finished frames. It fires the holder's callbacks by
 * hand and waits on the frame semaphore after each start.
 */
package com.quanotra.SmartEco.UI.Viewport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewportViewTest {

    /**
     * Synchronized because both the render thread and the test thread add to it.
     */
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    private final Semaphore mFrames = new Semaphore(0);

    @Test
    public void requestedRenderReachesTheClientsRenderer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ViewportView view = new ViewportView(activity);
        // As MapFragment: the frame scheduler's resume asks for a frame (InteractivityMediator.setFrameRenderer)
        view.setup(new ViewportView.FrameScheduler() {
            @Override
            public void pause() {
                mCalls.add("scheduler paused");
            }

            @Override
            public void resume() {
                view.requestRender();
            }
        }, null, new ViewportViewRenderer.RenderEventListener() {
            @Override
            public void onRenderThreadStarted() {
                mCalls.add("thread started");
            }

            @Override
            public void onFrameDrawCompleted() {
                mFrames.release();
            }

            @Override
            public void onRenderThreadStopped() {
            }
        });
        view.setClient(new TestClient(), null);
        activity.setContentView(view);

        // The platform's part: Robolectric's SurfaceView hands no surface to the holder's callbacks.
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            // The 320x240 size reaches the renderer as the "changed" entry in the log.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        // Fails if no frame finishes within five seconds.
        assertTrue(mFrames.tryAcquire(5, TimeUnit.SECONDS));
        view.onPause();
        // After onResume the surface is created and sized again without the test firing any
        // callback.
        view.onResume();
        assertTrue(mFrames.tryAcquire(5, TimeUnit.SECONDS));
        ((ViewGroup) view.getParent()).removeView(view);

        // Pausing pauses the scheduler before the client; resuming restarts the thread and repeats
        // created, changed and draw. The GL argument is null here, so each entry shows null, and
        // no destroyed call is logged.
        assertEquals(Arrays.asList("thread started", "created null", "changed null 320x240", "draw null",
                "scheduler paused", "client paused", "client resumed",
                "thread started", "created null", "changed null 320x240", "draw null"), mCalls);
    }

    /**
     * A client as MapController is one: its renderer records the calls it gets.
     */
    private final class TestClient implements ViewportView.Client {
        @Override
        public ViewportViewRenderer.InternalRenderer getRenderer() {
            // A new renderer on each call, each writing to the shared log.
            return new ViewportViewRenderer.InternalRenderer() {
                @Override
                public void onSurfaceCreated(GL10 gl) {
                    mCalls.add("created " + gl);
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    mCalls.add("changed " + gl + " " + width + "x" + height);
                }

                @Override
                public void onDrawFrame(GL10 gl, ScreenshotState state) {
                    mCalls.add("draw " + gl);
                }

                @Override
                public void onContextDestroyed(GL10 gl) {
                    mCalls.add("destroyed " + gl);
                }
            };
        }

        @Override
        public void onResume() {
            mCalls.add("client resumed");
        }

        @Override
        public void onPause() {
            mCalls.add("client paused");
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches are not consumed; this test sends none.
            return false;
        }
    }
}
