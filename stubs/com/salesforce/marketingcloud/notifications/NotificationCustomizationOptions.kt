// Stand-in for the notification options and channel helper of the marketing-cloud push SDK (not
// served): they keep the icon and the providers the app gives; no notification is shown here.
package com.salesforce.marketingcloud.notifications

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.os.Build

class NotificationMessage(private val url: String?) {
    fun url() = url
}

class NotificationCustomizationOptions private constructor(
    val smallIconResId: Int,
    val launchIntentProvider: (Context, NotificationMessage) -> PendingIntent?,
    val channelIdProvider: (Context, NotificationMessage) -> String
) {
    companion object {
        @JvmStatic
        fun create(
            smallIconResId: Int,
            launchIntentProvider: (Context, NotificationMessage) -> PendingIntent?,
            channelIdProvider: (Context, NotificationMessage) -> String
        ) = NotificationCustomizationOptions(smallIconResId, launchIntentProvider, channelIdProvider)
    }
}

object NotificationManager {
    const val DEFAULT_CHANNEL_ID = "marketing_cloud_default"

    @JvmStatic
    fun createDefaultNotificationChannel(context: Context): String {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = context.getSystemService(android.app.NotificationManager::class.java)
            manager?.createNotificationChannel(NotificationChannel(DEFAULT_CHANNEL_ID, "Marketing", android.app.NotificationManager.IMPORTANCE_DEFAULT))
        }
        return DEFAULT_CHANNEL_ID
    }
}
