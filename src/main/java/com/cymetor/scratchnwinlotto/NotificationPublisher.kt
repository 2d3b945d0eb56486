/*
 * Posts a ready-built Notification carried in a broadcast Intent under that Intent's integer id
 * extra. If the context, the notification manager or the notification extra is missing, nothing is
 * posted.
 */
package com.cymetor.scratchnwinlotto

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationPublisher : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        (context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.let {
            val notification = intent?.getParcelableExtra<Notification>(NOTIFICATION)
            notification?.also { n ->
                it.notify(intent.getIntExtra(NOTIFICATION_ID, 0), n)
            }
        }
    }

    companion object {
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
    }
}
