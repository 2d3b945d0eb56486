/*
 * Builds the room list from Firebase Remote Config, where each key of the form room_X holds one
 * room as JSON that Gson decodes into Room. Entries that fail to parse are dropped, and the rest
 * are sorted by index.
 */
package com.cymetor.scratchnwinlotto.types

import android.util.Log
import com.cymetor.scratchnwinlotto.MainActivity
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.gson.Gson

data class Room(
    val index: Int,
    val name: String,
    val level: Int,
    val colors: Color,
    val tickets: List<String>,
) {
    companion object {
        /**
         * A key such as room_10 has seven characters, so the length filter skips it. Only values
         * already present in Remote Config are read.
         */
        fun getAll(activity: MainActivity): List<Room> {
            // Only keys made of the "room_" prefix followed by a single character.
            return Firebase.remoteConfig.getKeysByPrefix("room_").filter { it.length == 6 }
                .mapNotNull {
                    try {
                        Gson().fromJson(
                            Firebase.remoteConfig.getString(it),
                            Room::class.java
                        )
                    } catch (e: Exception) {
                        // A malformed value is logged and returns null, which mapNotNull drops, so
                        // one bad key does not empty the list.
                        Log.e("SmW", "Could not parse RemoteConfig value for key $it")
                        null
                    }
                }
                .sortedBy { it.index }
        }
    }

    data class Color(
        val primary: String,
    )
}
