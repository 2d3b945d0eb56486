/*
 * Applies a partial update to one player document in the players collection; a failed write throws
 * from await, so the function never returns false.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

internal suspend fun updatePlayerAttempt(player: Player, fields: Map<String, Any>): Boolean {
    Firebase.firestore.collection("players")
        .document(player.id)
        .update(fields)
        .await()
    return true
}
