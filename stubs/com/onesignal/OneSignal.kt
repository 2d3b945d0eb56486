// Stands in for OneSignal (push service): records what the app gives it; Notifications.click plays a notification tap.
package com.onesignal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object OneSignal {
    /** The app id given to initWithContext, and the external user id given to login. */
    @Volatile var appId: String? = null
        private set
    @Volatile var externalId: String? = null
        private set

    val user: User get() = User

    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
    }

    fun login(externalId: String) {
        this.externalId = externalId
    }

    object Debug {
        @Volatile var logLevel = LogLevel.NONE
    }

    object Notifications {
        private val clickListeners = CopyOnWriteArrayList<INotificationClickListener>()

        fun addClickListener(listener: INotificationClickListener) {
            clickListeners += listener
        }

        /** A tap on a notification carrying [additionalData]: each click listener hears of it on the main looper. */
        fun click(additionalData: JSONObject?) {
            val event = object : INotificationClickEvent {
                override val notification = object : INotification {
                    override val additionalData = additionalData
                }
            }
            Handler(Looper.getMainLooper()).post { clickListeners.forEach { it.onClick(event) } }
        }
    }

    /** The user's tags and email addresses as given. */
    object User {
        val tags: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
        val emails: MutableList<String> = CopyOnWriteArrayList()

        fun addTag(key: String, value: String) {
            tags[key] = value
        }

        fun addEmail(email: String) {
            emails += email
        }
    }
}
