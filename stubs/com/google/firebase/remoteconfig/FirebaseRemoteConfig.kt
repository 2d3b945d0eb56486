// Stands in for Remote Config: values are the defaults read from the app's XML (<defaultsMap><entry><key/><value/></entry>); there is no server, so fetchAndActivate activates nothing.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.task
import org.xmlpull.v1.XmlPullParser
import java.util.TreeSet

/**
 * setDefaultsAsync replaces values whole; until it runs, every key reads as an empty string.
 */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseApp.instance.service(FirebaseRemoteConfig::class.java) { FirebaseRemoteConfig(FirebaseApp.instance) }

class FirebaseRemoteConfig internal constructor(private val app: FirebaseApp) {
    @Volatile
    private var values = emptyMap<String, String>()

    val all: Map<String, FirebaseRemoteConfigValue> get() = values.mapValues { FirebaseRemoteConfigValue(it.value) }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> = task {
        val parser = app.applicationContext.resources.getXml(resourceId)
        val defaults = LinkedHashMap<String, String>()
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) when {
            parser.eventType == XmlPullParser.START_TAG && parser.name == "key" -> key = parser.nextText()
            parser.eventType == XmlPullParser.START_TAG && parser.name == "value" -> value = parser.nextText()
            parser.eventType == XmlPullParser.END_TAG && parser.name == "entry" -> {
                key?.let { defaults[it] = value ?: "" }
                key = null
                value = null
            }
        }
        parser.close()
        values = defaults
        null
    }

    /**
     * Always false; the real SDK fetches from the server and gives true when it activated fetched
     * values.
     */
    fun fetchAndActivate(): Task<Boolean> = task { false }

    fun getString(key: String) = values[key] ?: ""

    fun getKeysByPrefix(prefix: String): Set<String> = values.keys.filterTo(TreeSet()) { it.startsWith(prefix) }
}

class FirebaseRemoteConfigValue internal constructor(private val value: String) {
    fun asString() = value
}
