/*
 * Writes one named progress document for a player in Firestore.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun setPlayerProgressAttempt(
    player: Player,
    progressID: String,
    data: Map<String, Any>
): Boolean {
    // Without merge, set replaces the whole document, dropping fields absent from data; failures
    // throw.
    Firebase.firestore.collection("players")
        .document(player.id)
        .collection("progress")
        .document(progressID)
        .set(data)
        .await()
    return true
}
