/*
 * Runs the head-unit SDK's library classes in one Robolectric test, each used as a caller would.
 * It covers a voice-control service reached through its binder wrapper, the map page's script tags
 * against the served sources, a callback handler thread, case-insensitive properties, the memory
 * logger's first line and the per-view listener registry. Assertions run in order, so a failure
 * stops the test at the first broken class.
 */
package com.bosch.myspin.serversdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bosch.myspin.serversdk.maps.MySpinJavaScriptSource;
import com.bosch.myspin.serversdk.utils.CallbackHandlerThread;
import com.bosch.myspin.serversdk.utils.CaseInsensitiveProperties;
import com.bosch.myspin.serversdk.utils.MemoryLogger;
import com.bosch.myspin.serversdk.utils.ViewListenerRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The head-unit SDK's files that no app code calls (a library), each called as its callers do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryFilesTest {

    @Test
    public void eachLibraryFileWorksAsItsCallersUseIt() throws Exception {
        // Voice control: the service behind a binder, reached through its proxy; states logged.
        final boolean[] active = new boolean[1];
        final IBinder[] registered = new IBinder[1];
        // The stub keeps its state in one-element arrays, which the anonymous class can write, so
        // the test can see what calls through the wrapper did.
        final IVoiceControl.VoiceControlStub service = new IVoiceControl.VoiceControlStub() {
            public void startSession(int constraint) { active[0] = true; }
            public boolean isSessionActive() { return active[0]; }
            public void endSession(int constraint) { active[0] = false; }
            public void registerCallback(IBinder callback) { registered[0] = callback; }
            public IBinder asBinder() { return this; }
        };
        final IVoiceControl voice = IVoiceControl.VoiceControlStub.asInterface(service);
        // Not the same object: asInterface wraps the service, so the calls below pass through that
        // wrapper to the stub.
        assertNotSame(service, voice);
        voice.startSession(0);
        assertTrue(voice.isSessionActive());
        final Binder callback = new Binder();
        voice.registerCallback(callback);
        // The stub receives the very binder registered, not a copy.
        assertSame(callback, registered[0]);
        voice.endSession(0);
        assertFalse(voice.isSessionActive());
        // Known codes come back as their name in brackets; a code the converter does not know
        // gives the bracketed fallback followed by the number.
        assertEquals("[VOICECONTROL_STATUS_START_RECORDING]", VoiceControlManager.statusToString(3));
        assertEquals("[VOICECONTROL_SESSION_CONSTRAINT_NOHFP]", VoiceControlManager.sessionConstraintToString(1));
        assertEquals("[VOICECONTROL_SUPPORT_STATUS_FULLSCO]", VoiceControlManager.supportStatusToString(2));
        assertEquals("[UNKNOWN CONSTRAINT] 2", VoiceControlManager.supportConstraintToString(2));

        // The map page: each script it names is served from the class's sources.
        final Matcher scripts = Pattern.compile("<script src='(myspin\\w+\\.js)'>").matcher(MapPage.index());
        int served = 0;
        for (; scripts.find(); served++) {
            // A name missing from the map makes get return null and startsWith throw; the name is
            // the failure message.
            assertTrue(scripts.group(1), MapPage.scripts().get(scripts.group(1)).startsWith("var "));
        }
        // With every tag found in the map, an equal count means the page names as many scripts as
        // are served.
        assertEquals(MapPage.scripts().size(), served);

        // A handler thread whose messages reach the callback on that thread.
        final BlockingQueue<String> handled = new ArrayBlockingQueue<>(1);
        // Records the running thread's name with the message code, so "car 7" proves the callback
        // ran on this thread for this message.
        final CallbackHandlerThread thread = new CallbackHandlerThread("car", message ->
                handled.offer(Thread.currentThread().getName() + " " + message.what));
        thread.start();
        final Handler handler = thread.getHandler();
        assertTrue(handler.sendEmptyMessage(7));
        assertEquals("car 7", handled.poll(5, TimeUnit.SECONDS));
        // Quits the thread's looper so it does not outlive the test.
        thread.quit();

        // Properties whose keys are read in any case.
        final CaseInsensitiveProperties properties = new CaseInsensitiveProperties();
        // Written in mixed case, read below in upper case; a missing key yields the given default.
        properties.load(new StringReader("ScreenWidth=800\n"));
        assertEquals("800", properties.getProperty("SCREENWIDTH"));
        assertEquals("480", properties.getProperty("screenHeight", "480"));

        // The memory logger logs at once, then every second until destroyed.
        final MemoryLogger memory = new MemoryLogger();
        // Polls every 10 ms for up to five seconds until the logger's first line appears under its
        // tag.
        for (long end = System.currentTimeMillis() + 5000; ShadowLog.getLogsForTag("ScreenCapturing").isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Stops the periodic logging before checking the first line; if nothing was logged in
        // time, get(0) throws.
        memory.destroy();
        assertTrue(ShadowLog.getLogsForTag("ScreenCapturing").get(0).msg.startsWith("MemoryLogger/MemInfo(Heap: "));

        // The listeners kept for views.
        final ViewListenerRegistry registry = ViewListenerRegistry.getInstance();
        final EditText field = new EditText(RuntimeEnvironment.getApplication());
        final FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication());
        final View.OnTouchListener touch = (view, event) -> false;
        final View.OnFocusChangeListener focus = (view, hasFocus) -> { };
        final ViewGroup.OnHierarchyChangeListener hierarchy = new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { }
            public void onChildViewRemoved(View parent, View child) { }
        };
        registry.setTouchListener(field, touch);
        registry.setFocusListener(field, focus);
        registry.setHierarchyListener(group, hierarchy);
        assertSame(registry, ViewListenerRegistry.getInstance());
        assertSame(touch, registry.getTouchListener(field));
        assertSame(focus, registry.getFocusListener(field));
        assertSame(hierarchy, registry.getHierarchyListener(group));
        // Listeners are kept per view and per kind: the group has no touch listener and the field
        // no hierarchy one.
        assertNull(registry.getTouchListener(group));
        assertNull(registry.getHierarchyListener(field));
    }

    /** A map view's page, as the SDK's map serves it from the sources. */
    private static final class MapPage extends MySpinJavaScriptSource {
        /**
         * The inherited field must be static for this static method to read it.
         */
        static String index() {
            return mIndexSource;
        }

        static Map<String, String> scripts() {
            // A new map on each call, keyed by the file names that the page's script tags must
            // use.
            final Map<String, String> scripts = new HashMap<>();
            scripts.put("myspinmap.js", mMapSource);
            scripts.put("myspincircle.js", mCircleSource);
            scripts.put("myspinmarker.js", mMarkerSource);
            scripts.put("myspinpolygon.js", mPolygonSource);
            scripts.put("myspinpolyline.js", mPolylineSource);
            scripts.put("myspinlocation.js", mLocationSource);
            scripts.put("myspinplaces.js", mPlacesSource);
            scripts.put("myspindirections.js", mDirectionsSource);
            return scripts;
        }
    }
}
