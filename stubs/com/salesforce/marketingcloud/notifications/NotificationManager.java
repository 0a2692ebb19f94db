// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.notifications;

import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationManager {
    public static final String DEFAULT_CHANNEL_ID = "com.salesforce.marketingcloud.DEFAULT_CHANNEL";

    private NotificationManager() {
    }

    /** Creates the default notification channel if missing and returns its id. */
    public static String createDefaultNotificationChannel(Context context) {
        android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
        if (manager != null && manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing",
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        return DEFAULT_CHANNEL_ID;
    }
}
