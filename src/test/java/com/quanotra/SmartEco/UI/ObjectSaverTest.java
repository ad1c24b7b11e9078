/*
 * Checks that ObjectSaver passes an activity's object to each new instance across recreation, and
 * that the shared drop lets the object go once no later instance will claim it. SaverActivity
 * builds one saver over the static drop and key in onCreate. It forwards onCreate, onResume,
 * onSaveInstanceState, onDestroy and a hand-called onEngineReady to that saver. The client's
 * fallback gives out the static holder once and records each object the saver settles on. setUp
 * rebuilds the drop before every test, and Counted's reference count shows whether retains and
 * releases balanced.
 */
package com.quanotra.SmartEco.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quanotra.Common.ReferenceCountable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An activity's object kept across its recreation by ObjectSaver, through the saved Bundle and the
 * application's drop, as BaseActivity and BaseActivityWithEngine drive their savers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectSaverTest {

    /**
     * The saver stores a long under this key in the saved Bundle; the tests read it back (1, then
     * 2) and plant one the drop never saw (7).
     */
    private static final String KEY = "ObjectSaver_mCallbackHolder";

    /**
     * Static because Robolectric builds SaverActivity itself and its client reads the drop from
     * here; setUp replaces it before every test, so ids read back start afresh.
     */
    static ObjectDrop<ReferenceCountable> sDrop;
    /** Handed out once by the client's fallback. */
    static ObjectHolder<Counted> sFallback;

    /**
     * Starts at 1 for the test's own reference, so a final count of 1 means every retain made
     * through the drop was matched by a release.
     */
    static class Counted implements ReferenceCountable {
        int mCount = 1;

        @Override public void retain() { mCount++; }
        @Override public void release() { mCount--; }
        @Override public void logRefCount() { }
    }

    /** Drives its saver as BaseActivity (and, for the engine, BaseActivityWithEngine) does. */
    public static class SaverActivity extends Activity {
        /**
         * Each object passed to onObjectDetermined, in order; the tests expect at most one entry
         * per instance.
         */
        final List<ObjectHolder<Counted>> mDetermined = new ArrayList<ObjectHolder<Counted>>();
        private final List<ObjectSaver> mObjectSavers = new LinkedList<ObjectSaver>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            mObjectSavers.add(new ObjectSaver<ObjectHolder<Counted>>(sDrop, KEY,
                    new ObjectSaver.Client<ObjectHolder<Counted>>() {
                        @Override
                        public ObjectHolder<Counted> provideFallbackObject() {
                            // Reads and clears the static, so only the first call after a test
                            // sets sFallback returns a holder and any later call returns null.
                            ObjectHolder<Counted> fallback = sFallback;
                            sFallback = null;
                            return fallback;
                        }

                        @Override
                        public void onObjectDetermined(ObjectHolder<Counted> object) {
                            mDetermined.add(object);
                        }
                    }));
            super.onCreate(savedInstanceState);
            for (ObjectSaver os : mObjectSavers) {
                os.onCreate(savedInstanceState);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            for (ObjectSaver os : mObjectSavers) {
                os.onResume();
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            for (ObjectSaver os : mObjectSavers) {
                os.onSaveInstanceState(outState);
            }
        }

        /**
         * Not a platform callback: the tests call it directly at the point where the engine would
         * become ready.
         */
        void onEngineReady() {
            for (ObjectSaver os : mObjectSavers) {
                os.onEngineReady(this);
            }
        }

        /**
         * Savers get the activity before super.onDestroy runs; the first test destroys one
         * instance without finish() and another after it.
         */
        @Override
        protected void onDestroy() {
            for (ObjectSaver os : mObjectSavers) {
                os.onDestroy(this);
            }
            super.onDestroy();
        }
    }

    @Before
    public void setUp() {
        // As MainApplication makes its drop.
        sDrop = new ObjectDrop<ReferenceCountable>(new ObjectDrop.RetainerReleaser<ReferenceCountable>() {
            @Override public void retain(ReferenceCountable objectToRetain) { objectToRetain.retain(); }
            @Override public void release(ReferenceCountable objectToRelease) { objectToRelease.release(); }
        });
    }

    /** A holder of a callback, made by the fallback, as the registration and purchase screens make it. */
    private ObjectHolder<Counted> holderOf(Counted callback) {
        ObjectHolder<Counted> holder = new ObjectHolder<Counted>();
        holder.set(callback);
        return holder;
    }

    @Test
    public void theObjectSurvivesRecreationAndIsReleasedOnceNoInstanceNeedsIt() {
        Counted callback = new Counted();
        ObjectHolder<Counted> holder = holderOf(callback);
        sFallback = holder;
        // setup() runs create, start and resume with no saved state, so the holder can only come
        // from the fallback.
        ActivityController<SaverActivity> first = Robolectric.buildActivity(SaverActivity.class).setup();
        assertSame(holder, first.get().mDetermined.get(0));

        Bundle state = new Bundle();
        // Destroyed without finish(), as on a configuration change; the bundle holds id 1, the
        // first id of this test's drop.
        first.pause().saveInstanceState(state).stop().destroy();
        assertEquals(1L, state.getLong(KEY));
        // sFallback was cleared by the first instance, so the same holder arriving here must come
        // from the drop under id 1.
        ActivityController<SaverActivity> second = Robolectric.buildActivity(SaverActivity.class).setup(state);
        assertEquals(1, second.get().mDetermined.size());
        assertSame(holder, second.get().mDetermined.get(0));

        // Saved, then resumed without recreation: the drop lets it go.
        Bundle again = new Bundle();
        // A second save gives id 2; resuming the same instance instead of recreating it leaves
        // nothing under that id.
        second.pause().saveInstanceState(again).resume();
        assertEquals(2L, again.getLong(KEY));
        assertNull(sDrop.retrieve(2));

        // Saved, then finished: no instance will take it back.
        second.pause().saveInstanceState(new Bundle()).stop();
        second.get().finish();
        second.destroy();
        // The count is back where it started, so the drop released what it retained for each save.
        assertEquals(1, callback.mCount);
    }

    @Test
    public void withoutASavedObjectTheClientGetsTheFallbackNeverNull() {
        Bundle state = new Bundle();
        state.putLong(KEY, 7);
        // Id 7 was never saved in this drop, so on create the saver has no object, and the
        // fallback is still null.
        ActivityController<SaverActivity> controller = Robolectric.buildActivity(SaverActivity.class).setup(state);
        assertTrue(controller.get().mDetermined.isEmpty());

        // The fallback has one once the engine is ready; it is asked no more after.
        Counted callback = new Counted();
        ObjectHolder<Counted> holder = holderOf(callback);
        sFallback = holder;
        controller.get().onEngineReady();
        // A second holder is offered after the first determination; the size check shows the
        // fallback is not consulted again.
        sFallback = holderOf(new Counted());
        controller.get().onEngineReady();
        assertEquals(1, controller.get().mDetermined.size());
        assertSame(holder, controller.get().mDetermined.get(0));

        controller.get().finish();
        controller.pause().stop().destroy();
        // The count ends where it started, so any retain taken on the fallback's object was
        // released by the finished destroy.
        assertEquals(1, callback.mCount);
    }
}
