/*
 * Reads all documents under the player's rewards subcollection once, mapping each to
 * Player.Reward.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.tasks.await

suspend fun getPlayerRewardsAttempt(player: Player): List<Player.Reward> {
    // No rewards gives an empty list; a failed read throws from await.
    return Firebase.firestore.collection("players")
        .document(player.id)
        .collection("rewards")
        .get()
        .await()
        .toObjects(Player.Reward::class.java)
}
