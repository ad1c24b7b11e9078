package com.melvera.SmartGPS.Util;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * The app's own notification builders.
 */
public final class CustomNotification {

    private CustomNotification() {
    }

    /**
     * Builds a notification whose text shows in full when it is expanded, rather than cut to one
     * line.
     */
    public static class LongMessageBuilder extends NotificationCompat.Builder {

        public LongMessageBuilder(Context context) {
            super(context);
        }

        @Override
        public NotificationCompat.Builder setContentText(CharSequence text) {
            setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            return super.setContentText(text);
        }
    }
}
