// Stands in for Appodeal's JSONObject extension: a JSONObject as a Map, nested objects and arrays included.
package com.appodeal.ads.ext

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith { unwrap(get(it)) }

private fun unwrap(value: Any): Any = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
    else -> value
}
