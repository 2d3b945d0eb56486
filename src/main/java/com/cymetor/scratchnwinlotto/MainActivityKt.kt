@file:JvmName("MainActivityKt")

package com.cymetor.scratchnwinlotto

import android.os.Build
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
 * String and string-list values are copied on every version. The typed getParcelable lookups below
 * exist only on API 33+, so older versions skip them.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val booleanValue = bundle.getParcelable(key, Boolean::class.java)
            if (booleanValue != null) {
                json.put(key, booleanValue)
                continue
            }
            val intValue = bundle.getParcelable(key, Int::class.java)
            if (intValue != null) {
                json.put(key, intValue)
                continue
            }
            bundle.getParcelable(key, Double::class.java)?.let {
                json.put(key, it)
            }
        }
    }
    return json
}
