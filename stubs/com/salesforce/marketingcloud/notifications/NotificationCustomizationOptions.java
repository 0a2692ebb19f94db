// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.notifications;

import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCustomizationOptions {
    public final int smallIconResId;
    public final LaunchIntentProvider launchIntentProvider;
    public final ChannelIdProvider channelIdProvider;

    private NotificationCustomizationOptions(int smallIconResId, LaunchIntentProvider launchIntentProvider, ChannelIdProvider channelIdProvider) {
        this.smallIconResId = smallIconResId;
        this.launchIntentProvider = launchIntentProvider;
        this.channelIdProvider = channelIdProvider;
    }

    public static NotificationCustomizationOptions create(int smallIconResId, LaunchIntentProvider launchIntentProvider, ChannelIdProvider channelIdProvider) {
        return new NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelIdProvider);
    }

    public interface LaunchIntentProvider {
        PendingIntent getNotificationPendingIntent(Context context, NotificationMessage message);
    }

    public interface ChannelIdProvider {
        String getNotificationChannelId(Context context, NotificationMessage message);
    }
}
