@file:JvmName("MainActivityKt")

package com.cymetor.scratchnwinlotto

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

/**
 * Nested objects become nested bundles, and a null object gives an empty bundle. Arrays, JSON
 * nulls and other types are skipped.
 */
@Throws(JSONException::class)
fun fromJSONObject(obj: JSONObject?) : Bundle {
    val bundle = Bundle()
    if (obj == null) {
        return bundle
    }
    for (key in obj.keys()) {
        val value = obj.get(key)
        // Dispatches on the boxed runtime class name: JSON integers arrive as "Integer" and
        // decimals as "Double".
        when(value.javaClass.simpleName) {
            "String" -> bundle.putString(key, value as String)
            "Integer" -> bundle.putInt(key, value as Int)
            "Long" -> bundle.putLong(key, value as Long)
            "Float" -> bundle.putFloat(key, value as Float)
            "Boolean" -> bundle.putBoolean(key, value as Boolean)
            "JSONObject" -> bundle.putBundle(key, fromJSONObject(value as JSONObject))
            "Double" -> bundle.putDouble(key, value as Double)
            else -> {}
        }
    }
    return bundle
}

/**
 * String, string-list, boolean, int and double values are copied; other types are skipped.
 */
fun fromBundle(bundle: Bundle) : JSONObject {
    val json = JSONObject()
    for (key in bundle.keySet()) {
        val string = bundle.getString(key)
        if (string != null) {
            json.put(key, string)
            continue
        }
        val stringArrayList = bundle.getStringArrayList(key)
        if (stringArrayList != null) {
            json.put(key, stringArrayList)
            continue
        }
        // Booleans, ints and doubles are copied as they are.
        @Suppress("DEPRECATION")
        val value = bundle.get(key)
        if (value is Boolean || value is Int || value is Double) {
            json.put(key, value)
        }
    }
    return json
}
