/*
 * Schedules and shows subscription expiry reminders. initReminders reads each product family's
 * last expiry from the store and, through addFeature, sets up to three wall-clock alarms, at one
 * month, one week and one day before expiry, whose broadcasts come back to this receiver.
 * onReceive turns such a broadcast into a notification that opens the category list, unless a
 * myspin connection is reported. A time-changed broadcast instead marks the in-app store data
 * dirty in preferences.
 */
package com.melvera.SmartGPS.InAppStore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Subscriptions.CategoryListActivity;
import com.melvera.SmartGPS.Util.CustomNotification;

import java.util.Calendar;

public class ExpirationReminder extends BroadcastReceiver {
    
    /**
     * Tag and id are fixed, so a newly shown reminder replaces any reminder notification already
     * shown.
     */
    private static final String NOTIFICATION_TAG = "ExpirationReminder";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Intent extra keys shared by addReminder and onReceive: the message resource, the feature
     * name and the expiry time.
     */
    private static final String DATA_TEXT = "ExpirationReminder.text";
    private static final String DATA_FEATURE = "ExpirationReminder.feature";
    private static final String DATA_EXPIRATION_TIME = "ExpirationReminder.time";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A system clock change only sets the store dirty flag and shows no notification; commit
        // writes the flag synchronously before onReceive returns.
        if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            preferences.edit().putBoolean(context.getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), true).commit();
        } else if (!MySpinServerSDK.sharedInstance().isConnected()) {
            final Intent activityIntent = new Intent(context, CategoryListActivity.class);
            final String notificationTitle = context.getString(R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_TITLE);
            // The message resource is a format string filled with the feature name, so each
            // notification names its subscription.
            final String notificationText = context.getString(intent.getIntExtra(DATA_TEXT, 0), intent.getStringExtra(DATA_FEATURE));
            // setWhen shows the expiry time rather than the moment the alarm fired.
            final long notificationTime = intent.getLongExtra(DATA_EXPIRATION_TIME, 0);
            final Notification notification = new CustomNotification.LongMessageBuilder(context)
                    .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                   .setAutoCancel(true)
                   .setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, 0))
                   .setContentTitle(notificationTitle)
                   .setContentText(notificationText)
                   .setWhen(notificationTime)
                   .build();
            
            final NotificationManager notificationManager = 
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
        }
    }
    
    /**
     * Adds a reminder with the given string resource and time
     * @param context Context for fetching the preferences and further components
     * @param textId The ID of the string resource to be displayed on reminder notification
     * @param subscriptionName Subscription name to be displayed on reminder notification
     * @param time Time at which notification has to be shown to the user
     * @param expirationDate Date at which license/subscription will expire
     */
    private static void addReminder(Context context, int textId,
            String subscriptionName, long time, long expirationDate) {
        Intent intent = new Intent(context, ExpirationReminder.class);
        intent.putExtra(ExpirationReminder.DATA_TEXT, textId);
        intent.putExtra(ExpirationReminder.DATA_FEATURE, subscriptionName);
        intent.putExtra(ExpirationReminder.DATA_EXPIRATION_TIME, expirationDate);
        // PendingIntent matching ignores extras but compares the action, so an action built from
        // feature name and message id keeps the month, week and day alarms of each feature apart;
        // with equal actions, a later set would replace the earlier alarm.
        intent.setAction(subscriptionName + textId);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

	/**
	 * Adds up to three reminders for the given feature, depending on its remaining expiry time
	 * @param context The context needed for getting the preferences and notification manager
	 * @param feature A string with the feature's name
	 * @param time Time at which the feature expires
	 */
	private static void addFeature(Context context, String feature, long time) {
		// Each check counts back from the expiry with calendar arithmetic and keeps only reminders
		// still in the future. Example: an expiry ten days from now gives the one-day alarm nine
		// days from now and the one-week alarm three days from now, while one month back lies in
		// the past and is skipped.
		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();
		
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		if (calendar.getTimeInMillis() > now) {
			addReminder(context, R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_DAY_MESSAGE,
					feature, calendar.getTimeInMillis(), time);
		}
		
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.WEEK_OF_YEAR, -1);
		if (calendar.getTimeInMillis() > now) {
			addReminder(context, R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_WEEK_MESSAGE,
					feature, calendar.getTimeInMillis(), time);
		}
		
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.MONTH, -1);
		if (calendar.getTimeInMillis() > now) {
			addReminder(context, R.string.ID_NOTIFICATION_SUBSCRIPTION_LICENSE_EXPIRY_ONE_MONTH_MESSAGE,
					feature, calendar.getTimeInMillis(), time);
		}
	}

    public static void initReminders(MainApplication app) {
        // The two arrays are parallel: entry i of the family names pairs with the product id array
        // whose resource id sits at index i.
        final String [] features = app.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_NAME);
        final TypedArray productLists = app.getResources().obtainTypedArray(R.array.ID_CATEGORY_LIST_PRODUCT_ARRAYS);
        try {
            for (int i = 0 ; i < features.length ; i++) {
                final String [] ids = app.getResources().getStringArray(
                        productLists.getResourceId(i, 0));
                final long time = app.getStoreInstance().getLastExpiry(ids);
                // Families whose last expiry is 0 get no reminders.
                if (time != 0) {
                    addFeature(app, features[i], time);
                }
            }
        } finally {
            // The TypedArray is recycled even if a lookup throws.
            productLists.recycle();
        }
    }
}
