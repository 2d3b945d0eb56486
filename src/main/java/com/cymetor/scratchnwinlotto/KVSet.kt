/*
 * Keeps a single JSON object of key/value pairs in memory. It is loaded once from a private
 * SharedPreferences file at construction and written back in full after every change. upsert,
 * deleteByKey and deleteAll each change the object and then call sync, which stores the whole
 * object as one string under the same key that names the file.
 */
package com.cymetor.scratchnwinlotto

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class KVSet(private val activity: MainActivity) {
    private val fileKey = activity.packageName + ".KV_SET"

    private val data : JsonObject

    init {
        val sharedPref = activity.getSharedPreferences(this.fileKey, Context.MODE_PRIVATE)
        this.data = try {
            // If the stored text is empty or is not a JSON object, parsing or the object cast
            // throws, and the store starts empty.
            JsonParser.parseString(sharedPref.getString(this.fileKey, "") ?: "").asJsonObject
        }catch (e: Exception) {
            JsonObject()
        }
    }

    fun getAll() : JsonObject {
        // Returns the live object rather than a copy, so changes made through it are saved only at
        // the next write.
        return this.data
    }

    fun getValueByKey(key: String) : Any? {
        return this.data.get(key)
    }

    fun upsert(key: String, value: Any?) {
        try {
            // A value whose text parses as JSON is stored as the parsed element. Only when parsing
            // throws are these four types added as primitives, and any other type is then skipped.
            val decodedValue = JsonParser.parseString(value.toString())
            this.data.add(key, decodedValue)
        }catch (e: Exception) {
            // Wasn't a JSON encoded value, just write what it is
            if (value is String) {
                this.data.addProperty(key, value)
            }else if (value is Int) {
                this.data.addProperty(key, value)
            }else if (value is Float) {
                this.data.addProperty(key, value)
            }else if (value is Boolean) {
                this.data.addProperty(key, value)
            }
        }
        this.sync()
    }

    fun deleteByKey(key: String) {
        this.data.remove(key)
        this.sync()
    }

    fun deleteAll() {
        // Keys are copied first so that removing them does not change the set being iterated.
        val keys = this.data.keySet().toList()
        for (key in keys) {
            this.data.remove(key)
        }
        this.sync()
    }

    private fun sync() {
        val sharedPref = this.activity.getSharedPreferences(this.fileKey, Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            // The whole object is rewritten each time, and apply() writes it asynchronously.
            putString(this@KVSet.fileKey, this@KVSet.data.toString())
            apply()
        }
    }
}
