// Stands in for Firebase Cloud Messaging: a stable generated token, the subscribed topics kept for callers and tests, and plain FirebaseMessagingService / RemoteMessage classes.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.autoId
import com.google.firebase.task
import java.util.concurrent.ConcurrentHashMap

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseApp.instance.service(FirebaseMessaging::class.java) { FirebaseMessaging() }

class FirebaseMessaging internal constructor() {
    private val id = autoId(64)
    val topics: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val token: Task<String> get() = task { id }

    fun subscribeToTopic(topic: String): Task<Void?> = task { topics += topic; null }

    fun unsubscribeFromTopic(topic: String): Task<Void?> = task { topics -= topic; null }
}

// Messages reach it only when a caller (a test) hands them to onMessageReceived.
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}

class RemoteMessage(val data: Map<String, String>, val from: String? = null, val notification: Notification? = null) {
    data class Notification(val title: String?, val body: String?)
}
