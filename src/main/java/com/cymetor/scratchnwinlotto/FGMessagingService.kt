package com.cymetor.scratchnwinlotto

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FGMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("SnW", "Refreshed token: $token")
    }


    // Handle Cloud Messaging Data sent to the device
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Handle incoming data messages
        Log.d("SnW", "FCM remote message: ${remoteMessage.from}")

        Log.d("SnW", "FCM data: ${remoteMessage.data}")
        var intent = Intent().setPackage(packageName)
        intent.setAction("CloudMessagingData")
        var bundle = Bundle()
        // Each data pair becomes a string extra; with no data the intent carries only the action.
        remoteMessage.data.forEach{ (k, v) ->
            bundle.putString(k, v)
        }
        intent.putExtras(bundle)
        sendBroadcast(intent)   // Send a custom intent that the main activity can handle
        // The notification payload is only logged; the broadcast above is sent whether or not it
        // is present.
        remoteMessage.notification?.let {
            // Notification message received
            Log.d("SnW", "FCM notification: ${remoteMessage.notification}")
        }
    }
}
