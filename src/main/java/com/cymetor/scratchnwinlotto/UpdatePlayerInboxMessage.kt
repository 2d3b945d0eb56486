/*
 * Writes the given fields into one inbox message document of a player, merging them so fields not
 * in data keep their stored values; it returns true once the write completes and throws on
 * failure.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

internal suspend fun updatePlayerInboxMessageAttempt(
    player: Player,
    inboxID: String,
    data: Map<String, Any>
): Boolean {
    Firebase.firestore.collection("players")
        .document(player.id)
        .collection("inbox")
        .document(inboxID)
        .set(
            data,
            SetOptions.merge()
        ).await()
    return true
}
