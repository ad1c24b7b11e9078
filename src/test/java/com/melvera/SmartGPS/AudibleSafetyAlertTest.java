package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.melvera.host.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashSet;
import java.util.Set;

/** The sound for safety alerts: the speed camera of the map data, at 37.7750, -122.4183. */
@RunWith(RobolectricTestRunner.class)
public class AudibleSafetyAlertTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void theSpeedCameraAheadIsAnnouncedOnlyWithTheSoundOnWhichTheLicenceGuards() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7600, -122.4183);
        final Context app = mPhone.application;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        final String sound = app.getString(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS);

        // Without the licence, Settings → Content does not turn the sound on.
        assertFalse(tapSound(main));
        assertFalse(preferences.getBoolean(sound, false));

        // A licensed user (the test's own call) turns it on there. Toward the camera its alert is
        // queued, with its speed; away from it, cancelled.
        mPhone.license("navigation_month", System.currentTimeMillis() + 30 * 24 * 3600 * 1000L);
        assertTrue(tapSound(main));
        assertTrue(preferences.getBoolean(sound, false));
        mPhone.drive(37.7740, -122.4183);
        assertEquals("[audio alert 0 queued (speed true, gong true)]", alerts().toString());
        mPhone.drive(37.7600, -122.4183);
        assertEquals("[audio alert 0 queued (speed true, gong true), audio alert 0 cancelled]", alerts().toString());
    }

    /** Settings → Content from the main map's control bar, a tap on the sound; whether it was enabled. */
    private boolean tapSound(ActivityController<MainActivity> main) throws Exception {
        assertTrue(Phone.button(main.get().findViewById(R.id.handle), R.drawable.adp_controlbar_settings_bton).performClick());
        final ActivityController<? extends Activity> settings = mPhone.next(main);
        mPhone.header(settings.get(), R.string.ID_SETTINGS_HEADER_CONTENT);
        final PreferenceFragment content = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
        final Preference setting = content.findPreference(mPhone.application.getString(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS));
        final ListView rows = content.getView().findViewById(android.R.id.list);
        assertEquals(setting, rows.getAdapter().getItem(1));
        assertTrue(rows.performItemClick(null, 1, 0));
        mPhone.close(settings);
        main.restart().resume();
        mPhone.idle(600);
        return setting.isEnabled();
    }

    /**
     * What the engine was asked to say, as it logs it: each message once, as the log handlers
     * that earlier tests' MainApplication added (Logger's are static) log it again.
     */
    private static Set<String> alerts() {
        final Set<String> alerts = new LinkedHashSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SafetyAlertsManager")) {
            alerts.add(item.msg);
        }
        return alerts;
    }
}
