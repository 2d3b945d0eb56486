package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Retrieves all missions for a specific player.
 *
 * This function fetches all mission records associated with the player
 * from Firestore, skipping any that cannot be converted.
 *
 * @param player The player whose missions should be retrieved
 * @return A list of Mission objects associated with this player
 *
 * @see Player.Mission
 */
suspend fun getPlayerMissionsAttempt(player: Player): List<Player.Mission> {
    val query = Firebase.firestore.collection("players").document(player.id)
        .collection("missions").get().await()

    // Unlike the auth and inbox reads, a document that converts to null is dropped instead of
    // failing the whole call.
    return query.documents.mapNotNull { result ->
        result.toObject(Player.Mission::class.java)
    }
}
