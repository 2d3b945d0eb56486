// Stands in for OneSignal's notification click event and the notification it carries.
package com.onesignal.notifications

import org.json.JSONObject

interface INotificationClickEvent {
    val notification: INotification
}

interface INotification {
    val additionalData: JSONObject?
}
