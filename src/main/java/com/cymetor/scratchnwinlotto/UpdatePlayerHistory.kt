/*
 * Records which segment a player was in for a given minute, in a history document keyed by the
 * start of the time window.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal suspend fun updatePlayerHistoryAttempt(
    startWindowDate: Date,
    player: Player,
    startWindowMinute: Int,
    segment: String
): Boolean {
    // The fixed pattern, US locale and UTC zone make the same instant give the same document ID on
    // every device, whatever its local zone.
    val dateFormatter = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US
    ).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    val startWindowDateAsString = dateFormatter.format(startWindowDate)

    // Merging lets each minute add its own field to the window's document without erasing minutes
    // already written; ut is reset on every call.
    Firebase.firestore.collection("players")
        .document(player.id)
        .collection("history")
        .document(startWindowDateAsString)
        .set(
            mapOf(
                startWindowMinute.toString() to segment,
                "ut" to Timestamp.now()
            ),
            SetOptions.merge()
        ).await()
    return true
}
