package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

/**
 * Retrieves messages from a player's inbox.
 *
 * This function fetches all messages from the player's inbox, with an option
 * to filter only unread messages.
 *
 * @param player The player whose inbox to retrieve
 * @param unreadOnly Whether to filter for only unread messages
 * @return A list of inbox messages
 *
 * @throws Exception If any inbox document cannot be converted to an Inbox object
 *
 * @see Player.Inbox
 */
suspend fun getPlayerInboxAttempt(player: Player, unreadOnly: Boolean): List<Player.Inbox> {
    // Get the player's inbox collection
    val inboxCollection: Query = Firebase.firestore
        .collection("players")
        .document(player.id)
        .collection("inbox")

    // Apply filter if unreadOnly is true
    val query = if(unreadOnly){
        // Firestore equality filters skip documents that lack the "r" field, so those messages are
        // left out here.
        inboxCollection.whereEqualTo("r", false)
    }else{
        // Without the filter, read and unread messages come back together.
        inboxCollection
    }.get().await()

    // Convert documents to Inbox objects
    return query.documents.map { result ->
        result.toObject(Player.Inbox::class.java)
            ?: throw Exception("Could not convert results to list of inboxes")
    }
}
