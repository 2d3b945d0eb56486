/*
 * Registers a notification channel with the given id, name, importance, description and badge
 * setting through the system NotificationManager. The call quietly does nothing when that service
 * is not available.
 */
package com.cymetor.scratchnwinlotto

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationHelper {
    companion object {
        fun createNotificationChannel(
            context: Context,
            channelId: String,
            importance: Int,
            showBadge: Boolean,
            name: String,
            description: String
        ) {
            val channel = NotificationChannel(channelId, name, importance)
            channel.setDescription(description)
            channel.setShowBadge(showBadge)

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }
}
