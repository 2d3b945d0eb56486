/*
 * Stores one list of nullable integers under a named key in a player's progress document.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

internal suspend fun updatePlayerProgressAttempt(player: Player, progressID: String, key: String, value: List<Int?>): Boolean {
    Firebase.firestore
        .collection("players")
        .document(player.id)
        .collection("progress")
        .document(progressID)
        .set(
            mapOf(key to value),
            SetOptions.merge()
        ).await()
    return true
}
