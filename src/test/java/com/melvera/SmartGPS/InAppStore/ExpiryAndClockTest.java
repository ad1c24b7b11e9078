package com.melvera.SmartGPS.InAppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.NavigationActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Subscriptions.CategoryListActivity;
import com.melvera.host.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * A change of the system's clock and a licence that ends soon: the store is judged again at the
 * next refresh, the reminders are set, and a reminder leads to the purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiryAndClockTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void theClocksChangeIsJudgedAtTheNextRefreshWhichSetsTheRemindersOfALicenceEndingSoon() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        mPhone.drive(37.7749, -122.4194);
        final Context app = mPhone.application;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        final String dirty = app.getString(R.string.PREF_KEY_INAPPSTORE_DIRTY);

        // The test's own calls: a registered user, whom the licence server last listed a month's
        // navigation that ends in ten days (the engine's config as the store writes it).
        mPhone.allowGuidance();
        final long expiry = System.currentTimeMillis() + 10 * DAY;
        mPhone.license("navigation_month", expiry);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The system's clock is set: the store is marked dirty.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        mPhone.idle(0);
        assertTrue(preferences.getBoolean(dirty, false));

        // A square's place, its route and Go: the navigation screen refreshes the store, which
        // clears the mark and sets the reminders a week and a day before the end.
        Phone.tap(main.get().findViewById(R.id.rolodex_yelp));
        final ActivityController<? extends Activity> place = mPhone.next(main);
        Phone.press(place.get(), app.getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON));
        final ActivityController<? extends Activity> go = mPhone.next(place);
        assertTrue(go.get().findViewById(R.id.goButton).performClick());
        mPhone.idle(0);
        final ActivityController<? extends Activity> navigation = mPhone.next(mPhone.next(go));
        assertEquals(NavigationActivity.class, navigation.get().getClass());
        assertFalse(preferences.getBoolean(dirty, true));
        final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(expiry - 7 * DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        // The first fires: "Subscription ending", which opens the categories.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        mPhone.idle(0);
        final Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("ExpirationReminder", 1);
        assertEquals(app.getString(R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_TITLE),
                reminder.extras.getString(Notification.EXTRA_TITLE));
        final String navigationName = app.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_NAME)[0];
        assertEquals(app.getString(R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_WEEK_MESSAGE, navigationName),
                reminder.extras.getString(Notification.EXTRA_TEXT));
        final Intent opened = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(CategoryListActivity.class.getName(), opened.getComponent().getClassName());
        final ActivityController<? extends Activity> categories = mPhone.open(opened);
        assertEquals(3, ((ListView) categories.get().findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
