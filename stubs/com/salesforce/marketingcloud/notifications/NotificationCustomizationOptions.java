// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.notifications;

import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCustomizationOptions {
    private NotificationCustomizationOptions() {
    }

    public static NotificationCustomizationOptions create(int smallIconResId, LaunchIntentProvider launchIntentProvider, ChannelIdProvider channelIdProvider) {
        return new NotificationCustomizationOptions();
    }

    public interface LaunchIntentProvider {
        PendingIntent getNotificationPendingIntent(Context context, NotificationMessage message);
    }

    public interface ChannelIdProvider {
        String getNotificationChannelId(Context context, NotificationMessage message);
    }
}
