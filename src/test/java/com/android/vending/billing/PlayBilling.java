package com.android.vending.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Shadows;

/**
 * Stand-in for the phone's part of Play billing: has Robolectric bind a new
 * {@link InAppBillingService}, which owns nothing, for the Play Store's billing intent. It lives
 * in the tests' sources, as Robolectric is on the test class path only.
 */
public final class PlayBilling {
    private static final String VENDING_PACKAGE = "com.android.vending";

    private PlayBilling() {
    }

    public static void install(Application application) {
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage(VENDING_PACKAGE);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(billingIntent,
                new ComponentName(VENDING_PACKAGE, InAppBillingService.class.getName()),
                new InAppBillingService(application));
    }
}
