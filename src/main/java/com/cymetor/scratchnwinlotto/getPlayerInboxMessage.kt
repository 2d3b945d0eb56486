package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Retrieves a specific message from a player's inbox.
 *
 * This function fetches a single inbox message by its unique ID.
 *
 * @param player The player whose inbox to access
 * @param inboxID The unique identifier of the inbox message to retrieve
 * @return The requested inbox message
 *
 * @throws Exception If the inbox document cannot be converted to an Inbox object
 *
 * @see Player.Inbox
 */
suspend fun getPlayerInboxMessageAttempt(player: Player, inboxID: String): Player.Inbox {
    // Get specific message document from inbox collection
    val result = Firebase.firestore
        .collection("players")
        .document(player.id)
        .collection("inbox")
        .document(inboxID)
        .get().await()

    // Convert document to Inbox object
    return result.toObject(Player.Inbox::class.java)
        ?: throw Exception("Could not convert result to inbox")
}
