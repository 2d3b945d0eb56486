package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Retrieves the authentication information for a specific player.
 *
 * This function fetches all authentication records associated with
 * the player from Firestore, providing access to all sign-in methods
 * used by the player.
 *
 * @param player The player whose authentication information should be retrieved
 * @return A list of Auth objects representing all authentication methods
 *         associated with this player
 *
 * @throws Exception If any authentication record cannot be converted to an Auth object
 *
 * @see Player.Auth
 */
suspend fun getPlayerAuthAttempt(player: Player): List<Player.Auth> {
    // An empty auth collection yields an empty list, and a failed read throws from await.
    val query = Firebase.firestore.collection("players").document(player.id)
        .collection("auth").get().await()

    // One unconvertible record fails the whole call rather than returning a partial list.
    return query.documents.map { result ->
        result.toObject(Player.Auth::class.java)
            ?: throw Exception("Could not convert results to list of auths")
    }
}
