package com.melvera.SmartGPS.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Debug tool that shows each screen of the app in turn: start() opens, one after the other for
 * DISPLAY_TIME_MS each, the activities that the manifest declares, with the extra named after this
 * class set to true so that they skip their engine work. A screen hands itself over through
 * setActivity and is closed when the next one opens. Without a running cycle setActivity does
 * nothing.
 */
public final class ViewCycler {

    private static final long DISPLAY_TIME_MS = 3000;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static ActivityInfo[] sActivities;
    private static int sNext;
    private static Activity sCurrent;

    private ViewCycler() {
    }

    public static void start(Context context) {
        Context application = context.getApplicationContext();
        try {
            sActivities = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        sNext = 0;
        showNext(application);
    }

    public static void setActivity(Activity activity) {
        if (sActivities != null) {
            sCurrent = activity;
        }
    }

    private static void showNext(final Context context) {
        if (sCurrent != null) {
            sCurrent.finish();
            sCurrent = null;
        }
        if (sActivities == null || sNext >= sActivities.length) {
            sActivities = null;
            return;
        }
        context.startActivity(new Intent()
                .setClassName(context, sActivities[sNext++].name)
                .putExtra(ViewCycler.class.getName(), true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNext(context);
            }
        }, DISPLAY_TIME_MS);
    }
}
