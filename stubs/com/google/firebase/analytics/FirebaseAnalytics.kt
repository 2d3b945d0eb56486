// Stands in for Google Analytics for Firebase: keeps what it is given (events with their params, user id, user properties) for callers and tests to read.
package com.google.firebase.analytics

import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseApp.instance.service(FirebaseAnalytics::class.java) { FirebaseAnalytics() }

class FirebaseAnalytics internal constructor() {
    // Logged events in order: name to params.
    val events: MutableList<Pair<String, Bundle?>> = CopyOnWriteArrayList()
    val userProperties: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())

    @Volatile
    var userId: String? = null
        private set

    fun logEvent(name: String, params: Bundle?) {
        events += name to params
    }

    // A null value clears the property.
    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties -= name else userProperties[name] = value
    }

    fun setUserId(id: String?) {
        userId = id
    }

    object Event {
        const val AD_IMPRESSION = "ad_impression"
    }

    object Param {
        const val AD_FORMAT = "ad_format"
        const val AD_UNIT_NAME = "ad_unit_name"
        const val CURRENCY = "currency"
        const val VALUE = "value"
    }
}

class ParametersBuilder internal constructor() {
    val bundle = Bundle()

    fun param(key: String, value: String) = bundle.putString(key, value)

    fun param(key: String, value: Double) = bundle.putDouble(key, value)
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) =
    logEvent(name, ParametersBuilder().apply(block).bundle)
