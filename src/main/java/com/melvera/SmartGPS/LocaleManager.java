package com.melvera.SmartGPS;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the default locale and the application's resources in step with the locale of the
 * configuration it is handed (at start-up and on each configuration change), so that text
 * formatted through the default locale matches the language of the resources.
 */
public class LocaleManager {

    private final Context mContext;

    public LocaleManager(Context context) {
        mContext = context;
    }

    public void updateLocale(Configuration config) {
        Locale locale = config.locale;
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        Resources resources = mContext.getResources();
        if (!locale.equals(resources.getConfiguration().locale)) {
            Configuration updated = new Configuration(resources.getConfiguration());
            updated.locale = locale;
            resources.updateConfiguration(updated, resources.getDisplayMetrics());
        }
    }
}
