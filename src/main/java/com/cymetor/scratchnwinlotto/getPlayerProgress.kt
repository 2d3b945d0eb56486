package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Retrieves a player's progress data from Firestore.
 *
 * This function fetches all progress documents for the specified player
 * from the Firestore database.
 *
 * @param player The player whose progress data should be retrieved
 * @return A list of Progress objects representing the player's current progress
 *
 * @see Player.Progress
 */
suspend fun getPlayerProgressAttempt(player: Player): List<Player.Progress> {
    val query = Firebase.firestore.collection("players").document(player.id)
        .collection("progress").get().await()

    // Nulls inside a list survive, other entry types and non-list fields are dropped, and Longs
    // beyond Int range wrap. Example: {a: [1, "x", null, 5], b: 3} becomes {a: [1, null, 5]}.
    return query.documents.map { result ->
        Player.Progress(
            result.id,
            // Keep only list fields, converting their Long entries to Int
            result.data?.mapValues { it ->
                (it.value as? List<*>)?.filter { it is Long? }?.map { (it as? Long)?.toInt() }
                    ?.toMutableList()
            }?.filterValues { it != null }?.mapValues { it.value!! }?.toMutableMap() ?: mutableMapOf()
        )
    }
}
